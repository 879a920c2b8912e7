/*
 * Pairs a message sender with the receiver that handles its messages.
 */
package kd.taxc.tsate.business.msg;

/**
 * 消息总线
 */
public interface IMsgBus {

    public IMsgSender getSender();
    
    public IMsgReciver getReciver();
    
}
