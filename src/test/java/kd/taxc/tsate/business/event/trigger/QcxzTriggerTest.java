/*
 * Builds task records through assembleDeclareRecordWithEventTrigger with a JSON trigger and moves
 * them through statuses with StatusChangeUtil. It then inspects what EventServiceHelper recorded.
 * The rule point(executestatus:2,3) must fire only for a QCXZ record whose new status is in its
 * list. Records of other execute types, and trigger text that is not valid JSON, fire nothing
 * while the status update still succeeds.
 */
package kd.taxc.tsate.business.event.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.util.StatusChangeUtil;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/** B2: the QCXZ event fired when a task record reaches a status its trigger names. */
class QcxzTriggerTest extends StoreTestBase {

    /**
     * seedTaskType registers the execute type before the record is assembled. The record gets org
     * id 7, three null arguments and the QXY channel, and only its id is kept.
     */
    private static long record(ExecuteTypeEnums type, String trigger) {
        seedTaskType(type);
        return TsateDeclareRecordBusiness.assembleDeclareRecordWithEventTrigger(7L, null, null, null, SupplierEnum.QXY, type, trigger)
                .getLong("id");
    }

    private static void status(long recordId, String status, String msg) {
        // Every status change must report success, including those on records whose trigger cannot
        // be parsed.
        assertTrue(StatusChangeUtil.updateRecordStatusProxy(recordId, status, new StringBuilder(msg), false));
    }

    @Test
    void eventFiresOnlyWhenTheRecordReachesTheRuleStatus() {
        String trigger = "{\"triggerRule\":\"point(executestatus:2,3)\",\"triggerNumber\":\"QC-1\",\"customParams\":\"p1\"}";
        long qcxz = record(ExecuteTypeEnums.QCXZ, trigger);
        long other = record(ExecuteTypeEnums.SBQC, trigger);
        // "{triggerRule" is not valid JSON, yet the later update on this record must succeed and
        // raise no event.
        long broken = record(ExecuteTypeEnums.QCXZ, "{triggerRule");

        // Status 1 is not among 2 and 3, so the QCXZ record fires nothing yet.
        status(qcxz, "1", "running");
        status(other, "3", "failed");
        status(broken, "3", "failed");
        assertTrue(EventServiceHelper.getEvents().isEmpty());

        // Status 3 is listed, so exactly one event fires. Its payload carries the trigger number,
        // record id, new status, the message handed to the update and customParams unchanged.
        status(qcxz, "3", "download failed");
        assertEquals(1, EventServiceHelper.getEvents().size());
        String[] event = EventServiceHelper.getEvents().get(0);
        assertEquals("taxc_tsate_notify_event", event[0]);
        JSONObject payload = JSONObject.parseObject(event[1]);
        assertEquals("QC-1", payload.getString("number"));
        assertEquals(qcxz, payload.getLongValue("declareRecordId"));
        assertEquals("3", payload.getString("executeStatus"));
        assertEquals("download failed", payload.getString("executeMsg"));
        assertEquals("p1", payload.getString("customParams"));
    }
}
