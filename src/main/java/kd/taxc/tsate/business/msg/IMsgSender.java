/*
 * Contract for dispatching one message and reporting a boolean result.
 */
package kd.taxc.tsate.business.msg;

import kd.taxc.tsate.business.msg.msgtype.TsateMsg;

/**
 * 消息发送器
 */
public interface IMsgSender {

    public boolean send(TsateMsg msg);


}
