/*
 * Holds the bus and the sync/async flag that concrete senders read in send.
 */
package kd.taxc.tsate.business.msg.sender;

import kd.taxc.tsate.business.msg.IMsgBus;
import kd.taxc.tsate.business.msg.IMsgSender;

public abstract class AbstractBusMsgSender implements IMsgSender {

    private IMsgBus msgBus;


    /**
     * Defaults to true, so ThreadPoolMsgSender hands messages to its pool unless
     * setSendAsync(false) is called.
     */
    private boolean sendAsync = true;

    public IMsgBus getMsgBus() {
        return msgBus;
    }

    public void setMsgBus(IMsgBus msgBus) {
        this.msgBus = msgBus;
    }

    public boolean isSendAsync() {
        return this.sendAsync;
    }

    public void setSendAsync(boolean sendAsync) {
        this.sendAsync = sendAsync;
    }

}
