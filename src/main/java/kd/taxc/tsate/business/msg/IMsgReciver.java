/*
 * Contract for handling one delivered message and reporting a boolean result.
 */
package kd.taxc.tsate.business.msg;

import kd.taxc.tsate.business.msg.msgtype.TsateMsg;

/**
 * 消息接收器
 */
public interface IMsgReciver {

    public boolean onRecive(TsateMsg msg);
    
}
