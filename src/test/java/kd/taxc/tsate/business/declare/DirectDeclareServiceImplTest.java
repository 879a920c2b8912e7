/*
 * Tests the direct-declaration service against the store that StoreTestBase provides. Each test
 * seeds org A under one tax office, adds channels and task types, calls validateDeclareData,
 * sendTask, processAction or setDialogStatus, and then reads back stored rows, scheduled jobs and
 * published events. validateDeclareData returns entries only for declarations it has something to
 * report on, so a missing key means that declaration passed every rule. A successful sendTask is
 * expected to mark the declaration submitted, store a tsate_declare_record and schedule one job
 * for it. A failing one is expected to leave the status, records and jobs as they were.
 */
package kd.taxc.tsate.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import standin.ChannelApiServer;

class DirectDeclareServiceImplTest extends StoreTestBase {

    /**
     * Id of the tax office seeded before each test; most declarations and channels below hang off
     * it.
     */
    private long office;
    /**
     * Id of org A, the owner of most seeded declarations; failure messages quote its name "org A".
     */
    private long org;

    /**
     * Runs before every test, so each test sees at least the QXY channel and the ZLSB task type.
     */
    @BeforeEach
    void seed() {
        office = seedTaxOffice(0L);
        org = seedOrg("org A", office);
        // The QXY channel covers the three declaration types most tests use; tests needing SZYH,
        // XN or SINGPORE add their own channel rows.
        seedChannel(SupplierEnum.QXY, office, DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.QYSDSJB, DeclareTypeEnum.WHSYJSF);
        // Declare records are expected to carry this task type's id, so sendTask tests depend on
        // it being seeded.
        seedTaskType(ExecuteTypeEnums.ZLSB);
    }

    /** Validation results by declaration id. */
    private static Map<Long, Map<String, Object>> validate(Long... ids) {
        // Keys each result by its sbbid, so a declaration that passed is simply absent from the
        // map; a repeated sbbid would overwrite the earlier entry.
        Map<Long, Map<String, Object>> byId = new HashMap<>();
        for (Map<String, Object> info : new DirectDeclareServiceImpl().validateDeclareData(Arrays.asList(ids))) {
            byId.put((Long) info.get("sbbid"), info);
        }
        return byId;
    }

    private static long id(DynamicObject obj) {
        return obj.getLong("id");
    }

    /** A 2.0 general form (tcvat_nsrxx) of org A, also shown by the declaration list (tsate_declare_query_list); returns its id. */
    private long seedListedForm(String type, String from, String to, String billstatus) {
        // The same name/value pairs go to both entities so the list row mirrors the form; billno
        // TY-1 is the number that failure messages quote.
        Object[] fields = {"org", org, "type", type, "skssqq", date(from), "skssqz", date(to), "taxauthority", office,
                "billstatus", billstatus, "declarestatus", "editing", "billno", "TY-1"};
        long id = save("tcvat_nsrxx", fields).getLong("id");
        // Copying into an array two slots longer appends an id pair, so the list row reuses the
        // form's id: fields has 16 entries, listed has 18, with listed[16] = "id" and listed[17] =
        // id.
        Object[] listed = Arrays.copyOf(fields, fields.length + 2);
        listed[fields.length] = "id";
        listed[fields.length + 1] = id;
        save("tsate_declare_query_list", listed);
        return id;
    }

    @Test
    void validateDeclareDataReportsFailuresRisksAndPopupsPerDeclaration() {
        // Audited and otherwise valid, this declaration is expected to be missing from the result.
        long ok = id(seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31"));
        long unaudited = id(seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-02-01", "2024-02-29", "billstatus", "A"));
        long risky = id(seedDeclare(org, office, DeclareTypeEnum.QYSDSJB, "2024-01-01", "2024-03-31", "riskcontent", "abnormal"));
        // A popup row for the risky declaration, with status "0" and nowpopup true, is what makes
        // validation ask for a confirmation dialog.
        save("tsate_pupupdata_declare", "sbbid", String.valueOf(risky), "pupupstatus", "0", "nowpopup", true);

        Map<Long, Map<String, Object>> result = validate(ok, unaudited, risky);

        // Two entries: the unaudited one fails, the risky one passes with warnings, and ok has
        // nothing to report.
        assertEquals(2, result.size());
        assertEquals(true, result.get(unaudited).get("isfail"));
        assertEquals("已审核的申报表才能提交申报：org A 2024-02-01 至 2024-02-29 增值税及附加税费申报表（一般纳税人适用）。不符合条件。",
                result.get(unaudited).get("failmsg"));
        Map<String, Object> risk = result.get(risky);
        // Risk and dialog flags are warnings only, so isfail stays false while isrisk and isdialog
        // are both true.
        assertEquals(false, risk.get("isfail"));
        assertEquals(true, risk.get("isrisk"));
        assertTrue(((String) risk.get("riskmsg")).endsWith("风险提示异常，确定继续申报吗?"));
        assertEquals(true, risk.get("isdialog"));
        assertTrue(((String) risk.get("dialogmsg")).endsWith("未配置税局反馈信息可能导致申报失败，确认继续申报吗？"));
    }

    @Test
    void orgWithoutAuditedTaxSubjectFailsAllItsDeclarationsAndStopsValidation() {
        long orgB = seedOrg("org B", office);
        // Setting status A on org B's tax-subject row makes org B fail the tax-subject rule.
        DB.table("tctb_tax_main").values().stream().filter(m -> m.getLong("orgid") == orgB).forEach(m -> m.set("status", "A"));
        long b1 = id(seedDeclare(orgB, office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31"));
        long b2 = id(seedDeclare(orgB, office, DeclareTypeEnum.ZZSYBNSR, "2024-02-01", "2024-02-29"));
        // This declaration of org A would fail on its own, yet it is expected to be absent, so
        // validation stops once the tax-subject rule fails.
        long unauditedOfA = id(seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31", "billstatus", "A"));

        Map<Long, Map<String, Object>> result = validate(b1, b2, unauditedOfA);

        assertEquals(2, result.size());
        for (long id : new long[]{b1, b2}) {
            // Both declarations of org B get the same org-level message.
            assertEquals("可用且已审核的纳税主体才能发起操作: org B组织不符合。", result.get(id).get("failmsg"));
        }
    }

    @Test
    void declareAndPayStatusRulesDependOnTheChannel() {
        // XFSJFJ is declared through SZYH here, whose status rule also admits submitted records.
        seedChannel(SupplierEnum.SZYH, office, DeclareTypeEnum.XFSJFJ);
        long declared = id(seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31", "declarestatus", "declared"));
        // paytype 2 with a pay date of 2024-03-15, which has already passed when the test runs,
        // trips the rule that a direct declaration may not come after the scheduled pay date.
        long pastPayDate = id(seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-02-01", "2024-02-29",
                "paytype", "2", "paydate", date("2024-03-15")));
        long szyhSubmitted = id(seedDeclare(org, office, DeclareTypeEnum.XFSJFJ, "2024-01-01", "2024-01-31", "declarestatus", "submitted"));
        long szyhDeclared = id(seedDeclare(org, office, DeclareTypeEnum.XFSJFJ, "2024-02-01", "2024-02-29", "declarestatus", "declared"));

        Map<Long, Map<String, Object>> result = validate(declared, pastPayDate, szyhSubmitted, szyhDeclared);

        // Three failures: szyhSubmitted passes because SZYH accepts submitted, while the declared
        // records of QXY and SZYH each fail with their channel's own wording.
        assertEquals(3, result.size());
        assertTrue(((String) result.get(declared).get("failmsg")).startsWith("只有申报状态为“未申报”或“申报失败”的记录，才能进行申报操作：org A"));
        assertTrue(((String) result.get(pastPayDate).get("failmsg")).startsWith("直连申报日期不能晚于预约缴款日期：org A 2024-02-01"));
        assertTrue(((String) result.get(szyhDeclared).get("failmsg")).startsWith("只有申报状态为“未申报”、“申报失败”或“已提交待申报”的记录"));
    }

    @Test
    void singaporeDeclarationsCannotBeValidatedInABatch() {
        seedChannel(SupplierEnum.SINGPORE, office, DeclareTypeEnum.IIT_ZHSD_SBB);
        long sg = id(seedDeclare(org, office, DeclareTypeEnum.IIT_ZHSD_SBB, "2024-01-01", "2024-12-31"));
        long qxy = id(seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31"));

        // Alone, the singapore declaration reports nothing; inside a batch, every member fails
        // with the same message, including the QXY one.
        assertTrue(validate(sg).isEmpty());
        Map<Long, Map<String, Object>> batch = validate(sg, qxy);
        assertEquals("税企直连暂不支持新加坡税局批量申报。", batch.get(sg).get("failmsg"));
        assertEquals("税企直连暂不支持新加坡税局批量申报。", batch.get(qxy).get("failmsg"));
    }

    @Test
    void szyhGeneralFormNeedsAnAuditedCounterpartWhichIsThenSubmittedWithIt() {
        // SZYH declares both general-form types here, so the fss form and its January counterpart
        // share one channel.
        seedChannel(SupplierEnum.SZYH, office, DeclareTypeEnum.QTSF_FSSTYSBB, DeclareTypeEnum.QTSF_TYSBB, DeclareTypeEnum.XFSJFJ);
        long fss = id(seedDeclare(org, office, DeclareTypeEnum.QTSF_FSSTYSBB, "2024-01-01", "2024-03-31"));
        // The counterpart is a January general form with billstatus A, visible to validation
        // through tsate_declare_query_list.
        long counterpart = seedListedForm("qtsf_tysbb", "2024-01-01", "2024-01-31", "A");
        long other = id(seedDeclare(org, office, DeclareTypeEnum.XFSJFJ, "2024-01-01", "2024-01-31"));

        // Validating fss alone reports the unaudited counterpart rather than fss itself, so a
        // result may be keyed by a related declaration.
        Map<Long, Map<String, Object>> result = validate(fss);
        assertEquals(Collections.singleton(counterpart), result.keySet());
        assertEquals("org A存在未审核的通用申报表TY-1，无法合并提交申报，请检查。", result.get(counterpart).get("failmsg"));

        // Changing billstatus to C in the list entity is what lets sendTask accept the
        // counterpart.
        DB.table("tsate_declare_query_list").get(counterpart).set("billstatus", "C");
        // other is an unrelated XFSJFJ declaration sent in the same batch.
        List<Map<String, Object>> sent = new DirectDeclareServiceImpl().sendTask(Arrays.asList(fss, other));

        // Only two results, because the counterpart is submitted together with fss instead of
        // getting its own entry.
        assertEquals(2, sent.size());
        DynamicObject form = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(counterpart);
        assertEquals("submitted", form.getString("declarestatus"));
        // The counterpart gets declaretype 1 in addition to the submitted status.
        assertEquals("1", form.getString("declaretype"));
        // The job of fss is found by its businessId, and its relationid names the counterpart that
        // was submitted with it.
        Map<String, Object> fssJob = JobClient.getJobs().stream().map(JobInfo::getParams)
                .filter(p -> String.valueOf(fss).equals(p.get("businessId"))).findFirst().get();
        assertEquals(counterpart, fssJob.get("relationid"));
        List<Object> updated = new ArrayList<>();
        // Each event's second element is JSON with an ids array; collecting all of them must give
        // fss, other and the counterpart once each, three ids in total.
        for (String[] event : EventServiceHelper.getEvents()) {
            updated.addAll(JSON.parseObject(event[1]).getJSONArray("ids"));
        }
        assertEquals(3, updated.size(), "each declaration is updated once: " + updated);
    }

    @Test
    void qxyGeneralFormItemsMustBeSupportedAndDeclaredTogetherPerPeriod() {
        seedChannel(SupplierEnum.QXY, office, DeclareTypeEnum.QTSF_TYSBB);
        // The union fee and the water fund become collection-item rows; their ids are set as
        // collectrate on the tax subject.
        long union = save("tpo_zspm", "name", "工会经费").getLong("id");
        long fund = save("tpo_zspm", "name", "地方水利建设基金").getLong("id");
        DynamicObject main = DB.table("tctb_tax_main").values().iterator().next();
        // Both items are registered as monthly for all of 2024, so each monthly declaration is
        // expected to include both.
        for (long rate : new long[]{union, fund}) {
            DynamicObject item = main.getDynamicObjectCollection("qtsfentity").addNew();
            item.set("collectrate", rate);
            item.set("taxperiod", "month");
            item.set("effectivestart", date("2024-01-01"));
            item.set("effectiveend", date("2024-12-31"));
        }
        // February's water fund is declared on the non-tax form, so the February declaration may
        // leave it out.
        seedFundOnNonTaxForm("2024-02-01", "2024-02-29");
        long jan = id(seedDeclare(org, office, DeclareTypeEnum.QTSF_TYSBB, "2024-01-01", "2024-01-31"));
        long feb = id(seedDeclare(org, office, DeclareTypeEnum.QTSF_TYSBB, "2024-02-01", "2024-02-29"));
        long mar = id(seedDeclare(org, office, DeclareTypeEnum.QTSF_TYSBB, "2024-03-01", "2024-03-31"));
        // January and February each declare only the union fee; March declares an item outside the
        // supported list.
        save("totf_sjfzsf_dtb", "sbbid", jan, "zspm", "工会经费", "startdate", date("2024-01-01"), "enddate", date("2024-01-31"));
        save("totf_sjfzsf_dtb", "sbbid", feb, "zspm", "工会经费", "startdate", date("2024-02-01"), "enddate", date("2024-02-29"));
        save("totf_sjfzsf_dtb", "sbbid", mar, "zspm", "城镇垃圾处理费", "startdate", date("2024-03-01"), "enddate", date("2024-03-31"));

        Map<Long, Map<String, Object>> result = validate(jan, feb, mar);

        // January fails for missing the fund, February passes, and March fails as unsupported.
        assertEquals(2, result.size(), "Feb may leave out the fund declared on the non-tax form: " + result);
        String janMsg = (String) result.get(jan).get("failmsg");
        // The January message must name both items that have to be declared together.
        assertTrue(janMsg.endsWith("需一同申报，请调整申报表后再申报：org A不符合。") && janMsg.contains("工会经费") && janMsg.contains("地方水利建设基金"), janMsg);
        assertEquals("通用申报表暂只支持直连申报工会经费、工会筹备金与地方水利建设基金，请调整申报表后再申报：org A不符合。", result.get(mar).get("failmsg"));
    }

    /** A declared non-tax general form (totf_tysb_declare_main) of the org holding the water fund for the period. */
    private void seedFundOnNonTaxForm(String from, String to) {
        // Built and saved through the platform helpers rather than save(...), with one entry row
        // carrying the water fund for the given period.
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("totf_tysb_declare_main");
        form.set("org", org);
        form.set("type", "qtsf_fsstysbb");
        DynamicObject row = form.getDynamicObjectCollection("entryentity").addNew();
        row.set("zspm", "地方水利建设基金");
        row.set("startdate", date(from));
        row.set("enddate", date(to));
        SaveServiceHelper.save(new DynamicObject[]{form});
    }

    @Test
    void qxyCulturalFeeFormMayNotShowRowsOneAndThreeTogether() {
        long both = id(seedDeclare(org, office, DeclareTypeEnum.WHSYJSF, "2024-01-01", "2024-01-31"));
        long one = id(seedDeclare(org, office, DeclareTypeEnum.WHSYJSF, "2024-02-01", "2024-02-29"));
        // "both" shows rows 1 and 3 together and is refused as a merged declaration; "one" hides
        // row 3 with isshow 0 and passes.
        save("totf_whsyjsf_dtb", "sbbid", both, "ewblxh", "1", "isshow", "1");
        save("totf_whsyjsf_dtb", "sbbid", both, "ewblxh", "3", "isshow", "1");
        save("totf_whsyjsf_dtb", "sbbid", one, "ewblxh", "1", "isshow", "1");
        save("totf_whsyjsf_dtb", "sbbid", one, "ewblxh", "3", "isshow", "0");

        Map<Long, Map<String, Object>> result = validate(both, one);

        assertEquals(Collections.singleton(both), result.keySet());
        assertEquals("暂不支持文化事业建设费合并申报，请重新选择数据。", result.get(both).get("failmsg"));
    }

    @Test
    void sendTaskSubmitsDeclarationRecordsItAndHandsTheJobToTheScheduler() {
        long id = id(seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31"));

        // sendTaskBusines takes the ids as a string; a single id gives a single result.
        List<Map<String, Object>> result = DirectDeclareServiceImpl.sendTaskBusines(String.valueOf(id));

        assertEquals(1, result.size());
        Map<String, Object> info = result.get(0);
        assertEquals(false, info.get("isfail"));
        assertEquals("declare", info.get("action"));
        assertEquals(SupplierEnum.QXY.getCode(), info.get("supplier"));
        // taskrecordid points at the stored record, which is expected at executestatus 1 with the
        // ZLSB task type, the QXY channel and the declaration's id as sbbid.
        DynamicObject record = DB.table("tsate_declare_record").get((Long) info.get("taskrecordid"));
        assertEquals("1", record.getString("executestatus"));
        assertEquals(String.valueOf(id), record.getString("sbbid"));
        assertEquals(ExecuteTypeEnums.ZLSB.getId().longValue(), record.getLong("tasktype"));
        assertEquals(SupplierEnum.QXY.getCode(), record.getString("channel"));
        DynamicObject declare = DB.table("tpo_declare_main_tsc").get(id);
        assertEquals("submitted", declare.getString("declarestatus"));
        // The declaration itself moves to submitted with declaremethod 1.
        assertEquals("1", declare.getString("declaremethod"));
        List<JobInfo> jobs = JobClient.getJobs();
        // Exactly one job is scheduled; key, recordid and businessId tie it to the task type, the
        // record and the declaration.
        assertEquals(1, jobs.size());
        assertEquals(ExecuteTypeEnums.ZLSB.getKey(), jobs.get(0).getParams().get("key"));
        assertEquals(record.getLong("id"), jobs.get(0).getParams().get("recordid"));
        assertEquals(String.valueOf(id), jobs.get(0).getParams().get("businessId"));
    }

    @Test
    void sendTaskFailsADeclarationWhoseRecordCannotBeMade() {
        // The declaration is tied to the office id that channelRowWithoutChannel returns, and
        // sendTask cannot make its record.
        long channelless = channelRowWithoutChannel(DeclareTypeEnum.ZZSYBNSR);
        long id = id(seedDeclare(org, channelless, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31"));

        Map<String, Object> info = new DirectDeclareServiceImpl().sendTask(Collections.singletonList(id)).get(0);

        // The failure leaves declarestatus at editing and schedules nothing, so nothing is changed
        // in part.
        assertEquals(true, info.get("isfail"));
        assertEquals("editing", DB.table("tpo_declare_main_tsc").get(id).getString("declarestatus"));
        assertTrue(JobClient.getJobs().isEmpty());
    }

    @Test
    void sendTaskRejectsDeclarationsWithoutASupportedChannel() {
        // XN is given a channel row for XFSJFJ, while YHS gets no channel at all, giving one "not
        // supported" case and one "not configured" case.
        seedChannel(SupplierEnum.XN, office, DeclareTypeEnum.XFSJFJ);
        long none = id(seedDeclare(org, office, DeclareTypeEnum.YHS, "2024-01-01", "2024-01-31"));
        long xn = id(seedDeclare(org, office, DeclareTypeEnum.XFSJFJ, "2024-01-01", "2024-01-31"));

        Map<Long, Map<String, Object>> result = new HashMap<>();
        new DirectDeclareServiceImpl().sendTask(Arrays.asList(none, xn)).forEach(r -> result.put((Long) r.get("sbbid"), r));

        assertEquals(true, result.get(none).get("isfail"));
        assertEquals("org A 2024-01-01 至 2024-01-31 印花税申报表。 通道未配置。", result.get(none).get("failmsg"));
        assertEquals(true, result.get(xn).get("isfail"));
        assertTrue(((String) result.get(xn).get("failmsg")).endsWith(" 通道不支持。"));
        // Neither declaration gets a record, a job or a status change.
        assertTrue(DB.table("tsate_declare_record").isEmpty());
        assertTrue(JobClient.getJobs().isEmpty());
        assertEquals("editing", DB.table("tpo_declare_main_tsc").get(xn).getString("declarestatus"));
    }

    @Test
    void singaporeAloneOpensTheWebPageInsteadOfAJobAndItsProcessRunsTheAction() {
        seedChannel(SupplierEnum.SINGPORE, office, DeclareTypeEnum.IIT_ZHSD_SBB);
        long sg = id(seedDeclare(org, office, DeclareTypeEnum.IIT_ZHSD_SBB, "2024-01-01", "2024-12-31"));

        // A lone singapore declaration returns action openWeb and a taskrecordid instead of a
        // scheduled job.
        Map<String, Object> info = new DirectDeclareServiceImpl().sendTask(Collections.singletonList(sg)).get(0);

        assertEquals("openWeb", info.get("action"));
        assertEquals(SupplierEnum.SINGPORE.getCode(), info.get("supplier"));
        assertTrue(JobClient.getJobs().isEmpty());

        // The server records incoming requests so the test can inspect what processAction sent;
        // stopping it in finally shuts it down even when an assertion fails.
        ChannelApiServer server = ChannelApiServer.start();
        try {
            // processAction reads its API host from this setting, so it must point at the server
            // before the call.
            save("tsate_param_setting", "key", "singapore_api_host", "value", server.baseUrl());
            Map<String, Object> action = new DirectDeclareServiceImpl().processAction("openWeb", (Long) info.get("taskrecordid"), sg,
                    SupplierEnum.SINGPORE.getCode(), null);

            assertEquals(true, action.get("success"));
            // The returned data is a page address under the server's base url, and the submit
            // request carries the declaration id as sbbid.
            assertTrue(((String) action.get("data")).startsWith(server.baseUrl() + "/declare/web/"));
            assertEquals(String.valueOf(sg), server.received("/declare/submit").get(0).getString("sbbid"));
        } finally {
            server.stop();
        }
    }

    @Test
    void setDialogStatusMovesOnlyAKnownStatus() {
        long sbb = id(seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31"));
        DynamicObject popup = save("tsate_pupupdata_declare", "sbbid", String.valueOf(sbb), "pupupstatus", "0", "nowpopup", true);
        DirectDeclareServiceImpl service = new DirectDeclareServiceImpl();

        // Status 9 is not accepted, so the popup stays at 0.
        service.setDialogStatus(Collections.singletonList(sbb), "9");
        assertEquals("0", DB.table("tsate_pupupdata_declare").get(id(popup)).getString("pupupstatus"));

        // Once the popup moves to 1, validation no longer reports the declaration, so it is absent
        // from the result.
        service.setDialogStatus(Collections.singletonList(sbb), "1");
        assertEquals("1", DB.table("tsate_pupupdata_declare").get(id(popup)).getString("pupupstatus"));
        assertFalse(validate(sbb).containsKey(sbb));
    }
}
