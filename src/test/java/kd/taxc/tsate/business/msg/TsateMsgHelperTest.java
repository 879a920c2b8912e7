/*
 * Sends TsateAccountTaskMsg messages through the sender TsateMsgHelper returns for
 * MsgTypeEnum.TsateTask and records which handler gets them. The receiving side uses the handler
 * class named by the tsate_task_msg_handler setting and calls its onRecive. With async off, a
 * ThreadPoolMsgSender delivers on the caller's thread; by default it delivers on a pool thread
 * that still carries the caller's trace id. A failing handler, or a class name that cannot be
 * found, stays inside the bus, and send still returns true.
 */
package kd.taxc.tsate.business.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.business.msg.msgtype.TsateAccountTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateMsg;
import kd.taxc.tsate.business.msg.sender.ThreadPoolMsgSender;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/** B7: the task message bus, its sync and async senders and the receiver's handler choice. */
class TsateMsgHelperTest extends StoreTestBase {

    /** A handler named by tsate_task_msg_handler: keeps each message with its thread and trace id. */
    public static class RecordingHandler {
        /**
         * Deliveries from pool threads are added while the test thread reads, hence a
         * CopyOnWriteArrayList. Each entry holds config id, thread name and trace id.
         */
        static final List<String[]> RECEIVED = new CopyOnWriteArrayList<>();

        public boolean onRecive(TsateMsg msg) {
            RECEIVED.add(new String[]{((TsateAccountTaskMsg) msg).getTsateDeclareConfigId() + "",
                    Thread.currentThread().getName(), RequestContext.get().getTraceId()});
            return true;
        }
    }

    private static TsateAccountTaskMsg msg(Long configId) {
        TsateAccountTaskMsg msg = new TsateAccountTaskMsg();
        msg.setAction("syncQsLoginInfoAction");
        msg.setSupplierEnum(SupplierEnum.QXY);
        msg.setExecuteTypeEnum(ExecuteTypeEnums.TGZHGL);
        msg.setTsateDeclareConfigId(configId);
        return msg;
    }

    @Test
    void configuredHandlerGetsSyncMessagesInCallerAndAsyncOnPoolWithCallerContext() throws InterruptedException {
        save("tsate_param_setting", "key", "tsate_task_msg_handler", "value", RecordingHandler.class.getName());
        // RECEIVED is static, so it is cleared before this test fills it.
        RecordingHandler.RECEIVED.clear();
        RequestContext.get().setTraceId("trace-b7");

        // Only this sender has async switched off. The sender fetched again below is expected to
        // deliver on another thread, so the setting does not carry over.
        IMsgSender sync = TsateMsgHelper.getMsgSender(MsgTypeEnum.TsateTask);
        ((ThreadPoolMsgSender) sync).setSendAsync(false);
        assertTrue(sync.send(msg(1L)));
        assertEquals(1, RecordingHandler.RECEIVED.size());
        assertEquals(Thread.currentThread().getName(), RecordingHandler.RECEIVED.get(0)[1]);

        assertTrue(TsateMsgHelper.getMsgSender(MsgTypeEnum.TsateTask).send(msg(2L)));
        // Waits at most 100 × 20 ms, about 2 s, for the pool thread to deliver the second message.
        for (int i = 0; i < 100 && RecordingHandler.RECEIVED.size() < 2; i++) {
            Thread.sleep(20);
        }
        String[] async = RecordingHandler.RECEIVED.get(1);
        assertEquals("2", async[0]);
        assertNotEquals(Thread.currentThread().getName(), async[1]);
        // The pool thread sees trace-b7, so the caller's request context travels with the message.
        assertEquals("trace-b7", async[2]);
    }

    @Test
    void handlerFailuresStayInsideTheBus() {
        IMsgSender sender = TsateMsgHelper.getMsgSender(MsgTypeEnum.TsateTask);
        ((ThreadPoolMsgSender) sender).setSendAsync(false);
        // default handler: the account processor refuses a message without config id
        assertTrue(sender.send(msg(null)));
        // The refused message leaves no task record, and send still reported true.
        assertTrue(DB.table("tsate_declare_record").isEmpty());

        // A handler class that does not exist must not fail the send or write any record.
        save("tsate_param_setting", "key", "tsate_task_msg_handler", "value", "kd.taxc.tsate.NoSuchHandler");
        assertTrue(sender.send(msg(3L)));
        assertTrue(DB.table("tsate_declare_record").isEmpty());
    }
}
