/*
 * Drives the RYXXBS personnel-report flow to QXY through TsateTaskMsgHandler. declare submits the
 * chosen tiit_gather_personnel rows, refresh fetches the outcome for an existing declare record,
 * and verifyPerson updates each person's idvalidstate. The calls must run in this order, because
 * refresh is given only the record id that declare wrote. Each test seeds the api with either a
 * person's validation state or an outcome for an org. The tests then read back the declare record,
 * the body sent to /personal/submit and the person rows.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.ChannelApiTestBase;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalGatherTaskMsg;
import kd.taxc.tsate.business.process.TsateTaskMsgHandler;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/** B14: personnel info reported to QXY (declare, refresh, verifyPerson). */
class QxyPersonalGatherProcessTest extends ChannelApiTestBase {

    @BeforeEach
    void seedHost() {
    }

    /**
     * declare and verifyPerson use orgId and gatherIds; refresh passes only recordId, with the
     * other arguments null.
     */
    private static TaxResult run(String action, Long orgId, Long recordId, List<Long> gatherIds) {
        TsatePersonalGatherTaskMsg msg = new TsatePersonalGatherTaskMsg();
        msg.setExecuteTypeEnum(ExecuteTypeEnums.RYXXBS);
        msg.setSupplierEnum(SupplierEnum.QXY);
        msg.setAction(action);
        msg.setOrgId(orgId);
        msg.setRecordId(recordId);
        msg.setGatherId(gatherIds);
        return new TsateTaskMsgHandler().action(msg);
    }

    private static DynamicObject record() {
        return DB.table("tsate_declare_record").values().iterator().next();
    }

    /**
     * Saves a person with idvalidstate 0 and submissionstate 1 and returns its id, so later state
     * changes can be read back with DB.findById.
     */
    private static long person(long org, String cardno) {
        return save("tiit_gather_personnel", "org", org, "name", "P" + cardno, "cardno", cardno, "idvalidstate", "0",
                "submissionstate", "1").getLong("id");
    }

    @Test
    void reportedPersonsAreSubmittedAndVerified() {
        long org = seedOrg("91330100MA2ABCDE1X", seedTaxOffice(0L));
        List<Long> persons = Arrays.asList(person(org, "330101199001010011"), person(org, "330101199001010022"));
        // Only the first card number gets idvalidstate 1 from the api; the second has no entry, so
        // verifyPerson is expected to leave it at 0.
        api.seed("person", "330101199001010011", new JSONObject().fluentPut("idvalidstate", "1"));

        // declare leaves the record at status 1 until a refresh.
        assertTrue(run("declare", org, null, persons).isSuccess());
        assertEquals("1", record().getString("executestatus"));
        JSONObject sent = api.received("/personal/submit").get(api.received("/personal/submit").size() - 1);
        // The submitted body holds the report as a JSON string in bw, whose ryxxList has one entry
        // per gather id; two ids give two entries.
        JSONArray reported = JSON.parseObject(sent.getString("bw")).getJSONArray("ryxxList");
        assertEquals(2, reported.size());
        assertTrue(sent.getString("bw").contains("330101199001010022"));

        // refresh moves the record to status 2 and moves each person's submissionstate from 1 to
        // 2.
        assertTrue(run("refresh", null, record().getLong("id"), null).isSuccess());
        assertEquals("2", record().getString("executestatus"));
        assertEquals("2", DB.findById(persons.get(0)).getString("submissionstate"));

        // The result of verifyPerson is not checked; only the persons' idvalidstate values are.
        run("verifyPerson", org, null, persons);
        assertEquals("1", DB.findById(persons.get(0)).getString("idvalidstate"));
        assertEquals("0", DB.findById(persons.get(1)).getString("idvalidstate"));
    }

    @Test
    void rejectedReportFailsTaskAndPersons() {
        long org = seedOrg("91330100MA2ABCDE2X", seedTaxOffice(0L));
        long person = person(org, "330101199001010033");
        // An outcome seeded under the org's tax number, with status 3 and a message, is what
        // refresh is expected to apply.
        api.seed("outcome", "91330100MA2ABCDE2X", new JSONObject().fluentPut("status", "3").fluentPut("message", "证件号码有误"));

        run("declare", org, null, Arrays.asList(person));
        // After refresh, the seeded message lands in the record's deallog, and both the record and
        // the person end at 3.
        run("refresh", null, record().getLong("id"), null);

        assertEquals("3", record().getString("executestatus"));
        assertEquals("证件号码有误", record().getString("deallog"));
        assertEquals("3", DB.findById(person).getString("submissionstate"));
    }
}
