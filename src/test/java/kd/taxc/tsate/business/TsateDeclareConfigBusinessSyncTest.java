/*
 * Exercises the QXY login-info sync in two ways: a registration task dispatched through
 * TsateTgzhzcBusiness, and an asynchronous sync over several config ids. Company data is seeded
 * through api.seed and sent bodies are read through api.received, so each test counts the bodies
 * at /account/sync before acting and checks only those added after. Outcomes are read from the
 * job's custom data and progress, from the tsate_declare_record rows, from the config's
 * accountstatus and from the tsate_qxy_account row.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/** A22: login-info sync messages and the scheduled registration task that starts them. */
class TsateDeclareConfigBusinessSyncTest extends ChannelApiTestBase {

    private static final String NSRSBH = "91330100MA2ABCDE1X";

    /** A login config of an org under its own top office, with a QXY channel there when asked. */
    private static long config(String nsrsbh, boolean qxy, boolean specialSubject) {
        long office = seedTaxOffice(0L);
        long org = seedOrg(nsrsbh, office);
        if (qxy) {
            seedChannel(SupplierEnum.QXY, office, DeclareTypeEnum.ZZSYBNSR);
        }
        return save("tsate_declare_config", "billno", "CFG-" + nsrsbh, "org", org, "taxorgan", office, "enable", "1",
                "logintype", "3", "taxmanname", "zhang", "taxmanpassword", "secret", "dlsf", "1",
                "specificsubjectlogin", specialSubject).getLong("id");
    }

    private static List<DynamicObject> records() {
        return DB.table("tsate_declare_record").values().stream().collect(Collectors.toList());
    }

    @Test
    void registerTaskSyncsLoginInfoThroughQxyAndFeedsBackResult() {
        // Seeded first so that the record the task writes can refer to the TGZHGL task type.
        seedTaskType(ExecuteTypeEnums.TGZHGL);
        long cfg = config(NSRSBH, true, true);
        // The company state the sync sees: accountStatus 2 and product sb, which later show up in
        // the config and in the account's entry rows.
        api.seed("company", NSRSBH, new JSONObject().fluentPut("accountStatus", "2").fluentPut("products", Arrays.asList("sb")));
        // Bodies received before the dispatch are skipped by reading from index sent onward.
        int sent = api.received("/account/sync").size();

        TsateTgzhzcBusiness.dispatch("tsate", TsateTgzhRegisterTask.class, Collections.singletonMap("paramsid", (Object) cfg));

        JobInfo job = JobClient.getJobs().get(0);
        assertEquals("true", job.getCustomData().get("resultStatus"));
        assertEquals(100, job.getProgress());
        List<JSONObject> bodies = api.received("/account/sync");
        assertEquals(sent + 1, bodies.size());
        assertEquals(NSRSBH, bodies.get(sent).getString("nsrsbh"));
        assertEquals("zhang", bodies.get(sent).getString("account"));
        DynamicObject record = records().get(0);
        assertEquals(ExecuteTypeEnums.TGZHGL.getExecuteType(), record.getString("executetype"));
        assertEquals("2", record.getString("executestatus"));
        // The company's accountStatus is copied onto the config.
        assertEquals("2", DB.findById(cfg).getString("accountstatus"));
        DynamicObject account = DB.table("tsate_qxy_account").values().iterator().next();
        assertEquals(api.held("company", NSRSBH).getString("qyId"), account.getString("aggorgid"));
        assertEquals(cfg + "", account.getString("declareconfigid"));
        // isspecial 1 follows from seeding the config with specificsubjectlogin true.
        assertEquals("1", account.getString("isspecial"));
        assertEquals("sb", account.getDynamicObjectCollection("entryentity").get(0).getString("bindproduct"));
    }

    @Test
    void registerTaskReportsAnUnreadableConfigId() {
        // A non-numeric paramsid fails the job, the failure reason names the bad value, and no
        // record is written.
        TsateTgzhzcBusiness.dispatch("tsate", TsateTgzhRegisterTask.class, Collections.singletonMap("paramsid", (Object) "cfg-1"));

        JobInfo job = JobClient.getJobs().get(0);
        assertEquals("false", job.getCustomData().get("resultStatus"));
        assertTrue(String.valueOf(job.getCustomData().get("failureReason")).contains("cfg-1"));
        assertTrue(records().isEmpty());
    }

    @Test
    void asyncSyncSendsOnlyForExistingConfigsOfQxyOrgs() throws InterruptedException {
        seedTaskType(ExecuteTypeEnums.TGZHGL);
        long qxy = config("91330100MA2ABCDE2X", true, false);
        long other = config("91330100MA2ABCDE3X", false, false);
        int sent = api.received("/account/sync").size();

        // The ids mix a non-QXY config, an id with no config (424242) and a QXY config; only the
        // last one leads to a send and a record.
        TsateDeclareConfigBusiness.syncLoginInfoLifecycleBySupplier(Arrays.asList(other, 424242L, qxy));

        // The sync runs asynchronously, so the test polls up to 100 times at 50 ms, about 5 s,
        // until a record exists and has left status 1.
        for (int i = 0; i < 100 && (records().isEmpty() || "1".equals(records().get(0).getString("executestatus"))); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, records().size());
        assertEquals("2", records().get(0).getString("executestatus"));
        assertEquals(sent + 1, api.received("/account/sync").size());
        assertEquals("91330100MA2ABCDE2X", api.received("/account/sync").get(sent).getString("nsrsbh"));
    }
}
