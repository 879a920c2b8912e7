/*
 * Builds a static registry from message type to bus once, when the class loads, and hands out
 * senders from it. Callers pick a type and receive a sender bound to that type's bus.
 */
package kd.taxc.tsate.business.msg;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;
import kd.taxc.tsate.business.msg.bus.ThreadPoolMsgBus;
import kd.taxc.tsate.business.msg.reciver.TsateTaskMsgReciver;

public class TsateMsgHelper {

    private static final Map<MsgTypeEnum, IMsgBus> busDataMap = new HashMap<>(8);

    static {
        // 任务消息使用线程池消息总线处理
        ThreadPoolMsgBus threadPoolMsgBus = new ThreadPoolMsgBus(ThreadPoolEnum.TAXC_TSATE_TASK);
        // The receiver is attached before registration because each sender reaches its receiver
        // through this bus.
        threadPoolMsgBus.setReciver(new TsateTaskMsgReciver());
        busDataMap.put(MsgTypeEnum.TsateTask, threadPoolMsgBus);

    }

    /**
     * 根据消息类型获取对应的消息发送器
     *
     * @param msgTypeEnum 消息类型
     */
    public static IMsgSender getMsgSender(MsgTypeEnum msgTypeEnum) {
        // A type with no registered bus makes get return null, so the chained getSender call
        // throws NullPointerException. Each call also builds a new sender.
        return busDataMap.get(msgTypeEnum)
                .getSender();
    }

}
