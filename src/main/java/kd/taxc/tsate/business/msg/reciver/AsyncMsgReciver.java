/*
 * Base receiver whose onRecive ignores the message and returns false; TsateTaskMsgReciver extends
 * it and overrides the method.
 */
package kd.taxc.tsate.business.msg.reciver;

import kd.taxc.tsate.business.msg.IMsgReciver;
import kd.taxc.tsate.business.msg.msgtype.TsateMsg;

/**
 * @description 异步的消息接收者
 */
public class AsyncMsgReciver implements IMsgReciver {

    @Override
    public boolean onRecive(TsateMsg msg) {
        return false;
    }


}
