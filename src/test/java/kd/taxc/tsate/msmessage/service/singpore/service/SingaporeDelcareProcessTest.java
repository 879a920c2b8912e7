/*
 * Drives the Singapore declaration through DirectDeclareServiceImpl instead of a task message.
 * sendTask on a seeded ZZSYBNSR declaration returns the openWeb action and a task record id.
 * processAction with openWeb returns the page URL and leaves the record at status 1, and
 * processAction with refresh reads the result. sendAndOpen does the whole setup for one period: it
 * seeds the task type, tax office, org, Singapore channel and declaration, plus an outcome keyed
 * by the declaration id when one is given. Each test then checks the declaration's declarestatus
 * and the record's executestatus and deallog after refresh.
 */
package kd.taxc.tsate.msmessage.service.singpore.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.taxc.tsate.business.ChannelApiTestBase;
import kd.taxc.tsate.business.declare.DirectDeclareServiceImpl;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/** B9: the Singapore declaration task, started from the declaration form (send, openWeb, refresh). */
class SingaporeDelcareProcessTest extends ChannelApiTestBase {

    /** Sends a Singapore declaration and opens its web page; returns {sbbid, record id}. */
    private static long[] sendAndOpen(String from, JSONObject outcome) {
        seedTaskType(ExecuteTypeEnums.ZLSB);
        long office = seedTaxOffice(0L);
        // The org number includes the period, so each call within one test gets its own org.
        long org = seedOrg("SG-" + from, office);
        seedChannel(SupplierEnum.SINGPORE, office, DeclareTypeEnum.ZZSYBNSR);
        long sbbid = seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, from, from).getLong("id");
        // When no outcome is seeded, refresh is expected to end the declaration as declared.
        if (outcome != null) {
            api.seed("outcome", sbbid + "", outcome);
        }
        DirectDeclareServiceImpl service = new DirectDeclareServiceImpl();
        // One declaration id in gives one entry back; its action must be openWeb, and its
        // taskrecordid is the record the later calls drive.
        Map<String, Object> sent = service.sendTask(Collections.singletonList(sbbid)).get(0);
        assertEquals("openWeb", sent.get("action"));
        long recordId = (Long) sent.get("taskrecordid");

        // The last argument is null in every call here.
        Map<String, Object> web = service.processAction("openWeb", recordId, sbbid, SupplierEnum.SINGPORE.getCode(), null);
        assertTrue((Boolean) web.get("success"));
        // The page URL is built on the api's base URL under /declare/web/.
        assertTrue(String.valueOf(web.get("data")).startsWith(api.baseUrl() + "/declare/web/"));
        assertEquals("1", DB.findById(recordId).getString("executestatus"));
        return new long[]{sbbid, recordId};
    }

    private static Map<String, Object> refresh(long[] ids) {
        return new DirectDeclareServiceImpl().processAction("refresh", ids[1], ids[0], SupplierEnum.SINGPORE.getCode(), null);
    }

    @Test
    void openedDeclarationRefreshesToDeclared() {
        long[] ids = sendAndOpen("2024-01-01", null);
        List<JSONObject> submitted = api.received("/declare/submit");
        // The declaration is sent with the bill number SBB-zzsybnsr- followed by the period start.
        assertEquals("SBB-zzsybnsr-2024-01-01", submitted.get(submitted.size() - 1).getString("billno"));

        assertTrue((Boolean) refresh(ids).get("success"));
        assertEquals("declared", DB.findById(ids[0]).getString("declarestatus"));
        assertEquals("2", DB.findById(ids[1]).getString("executestatus"));

        // a declared return is not asked again
        int asked = api.received("/declare/result").size();
        refresh(ids);
        assertEquals(asked, api.received("/declare/result").size());
    }

    @Test
    void rejectedDeclarationEndsFailedWithTheTaxOfficeMessage() {
        long[] ids = sendAndOpen("2024-02-01", new JSONObject().fluentPut("status", "3").fluentPut("message", "GST return rejected"));

        refresh(ids);
        assertEquals("declarefailed", DB.findById(ids[0]).getString("declarestatus"));
        assertEquals("3", DB.findById(ids[1]).getString("executestatus"));
        assertEquals("GST return rejected", DB.findById(ids[1]).getString("deallog"));

        // An outcome with status 3 and no message still ends the record at 3; deallog is not
        // checked in this case.
        long[] silent = sendAndOpen("2024-03-01", new JSONObject().fluentPut("status", "3"));
        refresh(silent);
        assertEquals("3", DB.findById(silent[1]).getString("executestatus"));
    }
}
