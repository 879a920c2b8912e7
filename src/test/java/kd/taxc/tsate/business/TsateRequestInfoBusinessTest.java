/*
 * Runs the request-id store through one sequence. Two requests are saved against the same key 900
 * and sbbid 55, read back through several query helpers, and then moved through status changes.
 * Each later assertion depends on the state that the earlier calls left behind.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.RequestTypeEnum;

class TsateRequestInfoBusinessTest extends StoreTestBase {

    private static final long ORG = 7002L;

    // A19
    @Test
    void savesQueriesAndUpdatesRequestIds() {
        // Only this save passes an org and a supplier, and only req-1 is later found by the
        // lookups keyed on ORG and SZYH.
        TsateRequestInfoBusiness.saveRequestId(ORG + "", "req-1", "900", "55", TsateRequestInfoBusiness.TYPE_DECLARE, SupplierEnum.SZYH);
        TsateRequestInfoBusiness.saveRequestId("req-2", "900", "55", TsateRequestInfoBusiness.TYPE_PAY);

        assertEquals("req-1", TsateRequestInfoBusiness.queryOneRequestId("900", TsateRequestInfoBusiness.TYPE_DECLARE, TsateRequestInfoBusiness.STATUS_RUNNING));
        assertEquals("req-2", TsateRequestInfoBusiness.queryOneRequesdId("900", TsateRequestInfoBusiness.TYPE_PAY, null));
        assertEquals(2, TsateRequestInfoBusiness.query("900", null, null).size());
        assertEquals("req-1", TsateRequestInfoBusiness.queryReuestId("55", ORG, TsateRequestInfoBusiness.TYPE_DECLARE, SupplierEnum.SZYH));
        // A lookup that matches nothing gives an empty string here, not null, because no saved
        // request has supplier QXY.
        assertEquals("", TsateRequestInfoBusiness.queryReuestId("55", ORG, null, SupplierEnum.QXY));
        DynamicObject szyh = TsateRequestInfoBusiness.getSzyhRequestBySbbIdAndStatus("55", TsateRequestInfoBusiness.STATUS_RUNNING);
        assertEquals("req-1", szyh.getString("requestid"));

        TsateRequestInfoBusiness.updateStatus("req-1", ExecuteStatusEnum.SUCCESS);
        // After SUCCESS, req-1 no longer matches the running-status filter, so this query gives
        // null while queryReuestId below gives an empty string.
        assertNull(TsateRequestInfoBusiness.queryOneRequestId("900", TsateRequestInfoBusiness.TYPE_DECLARE, TsateRequestInfoBusiness.STATUS_RUNNING));
        assertEquals("", TsateRequestInfoBusiness.queryReuestId("55", ORG, null, SupplierEnum.SZYH));
        // The row is still found when asked for with status "2", which is the status the SUCCESS
        // update left on it.
        assertEquals("req-1", TsateRequestInfoBusiness.getRequest("55", "2", RequestTypeEnum.DECLARE, SupplierEnum.SZYH).getString("requestid"));

        // This update addresses the row by its id rather than its request id, and stores the text
        // beside status "3".
        TsateRequestInfoBusiness.updateStatusWithStatusInfo(szyh.getLong("id"), ExecuteStatusEnum.FAIL, "税局拒绝");
        DynamicObject failed = TsateRequestInfoBusiness.queryOne("900", TsateRequestInfoBusiness.TYPE_DECLARE, "3");
        assertEquals("税局拒绝", failed.getString("detailinfo_tag"));

        // The row moves from key 900 to 901 and gets the new request id, so only the 901 lookup
        // finds req-3.
        TsateRequestInfoBusiness.updateRequestId("req-3", "901", failed);
        assertEquals("req-3", TsateRequestInfoBusiness.queryOneRequestId("901", null, "3"));
    }
}
