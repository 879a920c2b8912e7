/*
 * Binds a thread pool choice to one receiver and creates senders that hold a reference back to the
 * bus, so a sender can reach the receiver through getReciver.
 */
package kd.taxc.tsate.business.msg.bus;

import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;
import kd.taxc.tsate.business.msg.IMsgBus;
import kd.taxc.tsate.business.msg.IMsgReciver;
import kd.taxc.tsate.business.msg.IMsgSender;
import kd.taxc.tsate.business.msg.sender.ThreadPoolMsgSender;

/**
 * 线程池消息总线
 */
public class ThreadPoolMsgBus implements IMsgBus {

    private IMsgReciver reciver;
    private ThreadPoolEnum threadPoolEnum;

    public ThreadPoolMsgBus(ThreadPoolEnum threadPoolEnum){
        this.threadPoolEnum = threadPoolEnum;
    }

    @Override
    public IMsgSender getSender() {
        // A new sender is built on every call, carrying the pool enum and a back-reference to this
        // bus.
        ThreadPoolMsgSender sender = new ThreadPoolMsgSender(threadPoolEnum);
        sender.setMsgBus(this);
        return sender;
    }

    @Override
    public IMsgReciver getReciver() {
        return reciver;
    }

    /**
     * The receiver is set after construction, and getReciver returns null until it is.
     */
    public void setReciver(IMsgReciver reciver) {
        this.reciver = reciver;
    }
}
