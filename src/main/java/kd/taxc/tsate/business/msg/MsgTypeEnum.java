/*
 * Message types that TsateMsgHelper maps to their message buses.
 */
package kd.taxc.tsate.business.msg;

/*
 * 消息类型枚举
 */
public enum MsgTypeEnum {
    TsateTask,

    ;
}
