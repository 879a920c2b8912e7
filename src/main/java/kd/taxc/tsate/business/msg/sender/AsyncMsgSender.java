/*
 * Sender whose send ignores both the message and the bus and returns true.
 */
package kd.taxc.tsate.business.msg.sender;

import kd.taxc.tsate.business.msg.msgtype.TsateMsg;

public class AsyncMsgSender extends AbstractBusMsgSender {
    @Override
    public boolean send(TsateMsg msg) {
        return true;
    }
}
