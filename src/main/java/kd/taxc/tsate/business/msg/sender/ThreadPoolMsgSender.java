/*
 * Delivers a message to the bus's receiver, either on the pool chosen by the enum given to the
 * constructor or on the calling thread.
 */
package kd.taxc.tsate.business.msg.sender;

import java.util.concurrent.Callable;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;
import kd.taxc.bdtaxr.common.helper.TaxcThreadPoolHelper;
import kd.taxc.tsate.business.msg.msgtype.TsateMsg;

/**
 * @description 消息发送的线程池方式实现，如果配了同步，那么还是会在调用线程内执行
 */
public class ThreadPoolMsgSender extends AbstractBusMsgSender {

    private ThreadPoolEnum threadPoolEnum;

    public ThreadPoolMsgSender(ThreadPoolEnum threadPoolEnum) {
        this.threadPoolEnum = threadPoolEnum;
    }

    @Override
    public boolean send(TsateMsg msg) {
        if(isSendAsync()) {
            Callable call = () -> {
                return getMsgBus().getReciver().onRecive(msg);
            };
            // The current request and operation contexts travel with the task, and the receiver's
            // result is not checked.
            TaxcThreadPoolHelper.submit(call, threadPoolEnum, RequestContext.get(), OperationContext.get());
        }else{
            getMsgBus().getReciver().onRecive(msg);
        }
        // Returns true in both modes, even when the receiver reports failure.
        return true;
    }
}
