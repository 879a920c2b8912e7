/*
 * Covers TsateDeclareRecordBusiness, which makes, updates and queries the tsate_declare_record
 * rows that track declaration tasks. Records come from several builders: from org text, from a
 * period, from a TaskBaseVo, from task-type and channel objects, or from a field map. They then
 * move through stored status codes that the tests read back: 1 while running, 2 on success, 3 on
 * failure. Logs land in deallog, logdetail and detaillog_tag, and long texts and screenshot lists
 * move to files named after billno. Seeded records get createtime offsets in hours, so time
 * windows and timeouts can be checked.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.task.TaskBaseVo;
import kd.taxc.tsate.common.util.DateUtils;

class TsateDeclareRecordBusinessTest extends StoreTestBase {

    private static final long ORG = 7001L;
    private static final long HOUR = 3600_000L;
    /**
     * Parsed once at class load; QQ and QZ bound the single quarter used by every period record.
     */
    private static final Date QQ = DateUtils.stringToDate("2024-01-01");
    private static final Date QZ = DateUtils.stringToDate("2024-03-31");

    /** A record as the account and checklist processes make one: org id as text, no period. */
    private static DynamicObject newRecord() {
        // The org is passed as text (ORG + ""), yet it reads back as a long.
        return TsateDeclareRecordBusiness.assembleDeclareRecord(ORG + "", ExecuteTypeEnums.TGZHGL, SupplierEnum.QXY);
    }

    private static DynamicObject newPeriodRecord() {
        return TsateDeclareRecordBusiness.assembleDeclareRecord(ORG, QQ, QZ, "zzsybnsr", SupplierEnum.QXY, ExecuteTypeEnums.ZLSB, null);
    }

    private static DynamicObject read(DynamicObject record) {
        return TsateDeclareRecordBusiness.getRecordById(record.getLong("id"));
    }

    /**
     * createtime is set ageMs before now, so an age of 2 * HOUR makes a record two hours old;
     * executetype and tasktype are ZLSB for every seeded record.
     */
    private static DynamicObject seedRecord(String sbbid, String status, long ageMs) {
        return save("tsate_declare_record", "org", ORG, "sbbid", sbbid, "executestatus", status, "channel", "1",
                "executetype", "ZLSB", "tasktype", ExecuteTypeEnums.ZLSB.getId(), "createtime", new Date(System.currentTimeMillis() - ageMs));
    }

    // A14
    @Test
    void createsTaskRecords() {
        DynamicObject rec = read(newRecord());
        assertEquals(ORG, rec.getLong("org"));
        assertEquals("TGZHGL", rec.getString("executetype"));
        assertEquals(ExecuteTypeEnums.TGZHGL.getId().longValue(), rec.getLong("tasktype"));
        // The channel code follows the supplier: QXY gives 1 here, YZF gives 5 and ZWY gives 4
        // further down.
        assertEquals("1", rec.getString("channel"));
        assertEquals(SupplierEnum.QXY.getId().longValue(), rec.getLong("declarechannel"));
        assertEquals("1", rec.getString("executestatus"));
        assertTrue(rec.getString("billno").startsWith("TSATE_DECLARE_RECORD-"));

        DynamicObject period = read(newPeriodRecord());
        assertEquals("ZLSB", period.getString("executetype"));
        assertEquals("zzsybnsr", period.getString("type"));
        assertEquals(QZ, period.getDate("skssqz"));
        // A tcvat_nsrxx row matches the record when its org and both period dates agree with the
        // record's.
        assertTrue(TsateDeclareRecordBusiness.matchDeclareMain(save("tcvat_nsrxx", "org", ORG, "skssqq", QQ, "skssqz", QZ), period));

        TaskBaseVo vo = new TaskBaseVo();
        vo.setOrgId(ORG);
        vo.setSupplier(SupplierEnum.YZF);
        vo.setExecuteType(ExecuteTypeEnums.SJYZ);
        DynamicObject voRec = read(TsateDeclareRecordBusiness.saveNewRecordByTaskBaseVo(vo));
        assertEquals("5", voRec.getString("channel"));
        assertEquals("SJYZ", voRec.getString("executetype"));
        // The whole VO is kept as JSON under requestData in detaillog_tag.
        assertEquals(ORG, JSON.parseObject(voRec.getString("detaillog_tag")).getJSONObject("requestData").getLongValue("orgId"));

        DynamicObject task = save("tsate_tasktype", "number", "SBQC");
        DynamicObject channel = save("tsate_declarechannel", "number", "4");
        // executetype and channel are copied from the numbers of the task-type and channel objects
        // passed in.
        DynamicObject saved = read(TsateDeclareRecordBusiness.save(ORG, QQ, ExecuteStatusEnum.PROCESSING, task, channel));
        assertEquals("SBQC", saved.getString("executetype"));
        assertEquals(task.getLong("id"), saved.getLong("tasktype"));
        assertEquals("4", saved.getString("channel"));
        assertTrue(StringUtils.isNotBlank(saved.getString("billno")));

        Map<String, Object> old = new HashMap<>();
        old.put("orgid", ORG);
        old.put("tasktypenumber", "WSPZ");
        // The map-based builder takes orgid and tasktypenumber; for WSPZ it writes pztype 2 under
        // xzpz in taskcontext_tag.
        DynamicObject oldRec = TsateDeclareRecordBusiness.newObject(old);
        assertEquals("2", JSON.parseObject(oldRec.getString("taskcontext_tag")).getJSONObject("xzpz").getString("pztype"));
    }

    @Test
    void newRecordsDeriveCodesContextAndIndex() {
        Map<String, Object> map = new HashMap<>();
        map.put("org", ORG);
        map.put("declarechannel", SupplierEnum.ZWY.getId());
        map.put("channel", "1");
        map.put("tasktype", ExecuteTypeEnums.SBQC.getId());
        map.put("notafield", "x");
        // Keys that are not record fields are dropped, and channel is recomputed from
        // declarechannel (ZWY gives 4), overriding the 1 that was passed in.
        DynamicObject rec = TsateDeclareRecordBusiness.newObjectByMetakey(map);
        assertEquals("4", rec.getString("channel"));
        assertEquals("SBQC", rec.getString("executetype"));
        assertEquals("1", rec.getString("executestatus"));
        assertNull(rec.get("notafield"));
        // creator reads 1 while the request context is cleared.
        assertEquals(1L, rec.getLong("creator"));

        DynamicObject qcxz = TsateDeclareRecordBusiness.assembleDeclareRecordNoSave(ORG, QQ, QZ, "zzsybnsr", SupplierEnum.QXY, ExecuteTypeEnums.QCXZ);
        // dimentionindex joins start date, org, end date, execute-type id and declare type with
        // underscores, e.g. 2024-01-01_7001_2024-03-31_<QCXZ id>_zzsybnsr.
        assertEquals("2024-01-01_" + ORG + "_2024-03-31_" + ExecuteTypeEnums.QCXZ.getId() + "_zzsybnsr", qcxz.getString("dimentionindex"));

        // The category adds the billno suffix -FCS, and taskcontext_tag holds the first type id as
        // taxsourcetypeid together with the whole list.
        DynamicObject fcs = TsateDeclareRecordBusiness.assembleTaxsourceDownloadRecord(ORG, SupplierEnum.QXY, TaxCategoryEnum.FCS.getId(), Arrays.asList(11L, 12L));
        assertTrue(fcs.getString("billno").endsWith("-FCS"));
        JSONObject ctx = JSON.parseObject(fcs.getString("taskcontext_tag"));
        assertEquals(11L, ctx.getLongValue("taxsourcetypeid"));
        assertEquals(2, ctx.getJSONArray("taxsourcetypeids").size());
        // without a tax type the record is still made, with no suffix and no taxtypeid
        DynamicObject none = TsateDeclareRecordBusiness.assembleTaxsourceDownloadRecord(ORG, SupplierEnum.QXY, null, null);
        assertFalse(none.getString("billno").contains("-FCS"));
        assertEquals("{}", none.getString("taskcontext_tag"));
    }

    // A15
    @Test
    void updatesStatusAndLogs() {
        long id = newRecord().getLong("id");
        // 25 repeats of a 12-character text give 300 characters, long enough that deallog keeps
        // only a FILE: path named after billno while logdetail holds the full text.
        String longLog = StringUtils.repeat("申报失败：税局返回超时。", 25);
        TsateDeclareRecordBusiness.updateRecord(id, longLog, "detail", ExecuteStatusEnum.FAIL);
        DynamicObject rec = TsateDeclareRecordBusiness.getRecordById(id);
        assertEquals("3", rec.getString("executestatus"));
        assertEquals("detail", rec.getString("detaillog"));
        assertTrue(rec.getString("deallog").startsWith("FILE:/taxc/tsate/msg/" + rec.getString("billno")));
        // getDeallogMessage reads the file back, so callers get the full text however deallog
        // stored it.
        assertEquals(longLog, TsateDeclareRecordBusiness.getDeallogMessage(rec));
        assertEquals(longLog, rec.getString("logdetail"));

        TsateDeclareRecordBusiness.successRecord(id, "ok", null, null);
        // The map form merges its keys into detaillog_tag and the keyed form adds one key, so both
        // a and b survive.
        TsateDeclareRecordBusiness.dealDetailLog(Collections.singletonMap("a", (Object) 1), id, null);
        TsateDeclareRecordBusiness.dealDetailLog("v", id, "b", null);
        rec = TsateDeclareRecordBusiness.getRecordById(id);
        assertEquals("2", rec.getString("executestatus"));
        assertEquals("ok", TsateDeclareRecordBusiness.getDeallogMessage(rec));
        assertEquals("ok", rec.getString("logdetail"));
        JSONObject tag = JSON.parseObject(rec.getString("detaillog_tag"));
        assertEquals(1, tag.getIntValue("a"));
        assertEquals("v", tag.getString("b"));
    }

    @Test
    void logRulesCutDetailAndNeedBillnoForFile() {
        DynamicObject unsaved = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        unsaved.set("deallog", "old");
        // 1500 characters are cut to 1000 that end in "...", i.e. 997 x's and the dots. deallog
        // keeps "old", since the unsaved record has no billno to name a file after.
        TsateDeclareRecordBusiness.uploadLogByLength(StringUtils.repeat("x", 1500), unsaved);
        assertEquals(1000, unsaved.getString("logdetail").length());
        assertTrue(unsaved.getString("logdetail").endsWith("x..."));
        assertEquals("old", unsaved.getString("deallog"));

        long id = newRecord().getLong("id");
        // Null arguments leave the status at 1.
        TsateDeclareRecordBusiness.updateRecordByBoolean(id, "a", null, null);
        assertEquals("1", TsateDeclareRecordBusiness.getRecordById(id).getString("executestatus"));
        // A failed TaxResult sets status 3 and stores its message in deallog.
        TsateDeclareRecordBusiness.updateRecordByTaxResult(new TaxResult<Object>(false, "500", "bad", null), id);
        assertEquals("3", TsateDeclareRecordBusiness.getRecordById(id).getString("executestatus"));
        assertEquals("bad", TsateDeclareRecordBusiness.getRecordById(id).getString("deallog"));

        // The two-argument dealDetailLog appends after a line separator, appendDetailLog adds text
        // with no separator, and an unknown id such as -1 changes nothing and throws nothing.
        TsateDeclareRecordBusiness.dealDetailLog("p", id);
        TsateDeclareRecordBusiness.dealDetailLog("q", id);
        TsateDeclareRecordBusiness.appendDetailLog(id, "r");
        TsateDeclareRecordBusiness.appendDetailLog(-1L, "lost");
        assertEquals("p" + System.getProperty("line.separator") + "qr", TsateDeclareRecordBusiness.getRecordById(id).getString("detaillog_tag"));
    }

    // A16
    @Test
    void queriesRecords() {
        // Three records of sbbid 55 aged 2 h, 1 h and 0, plus a running record of sbbid 56 aged 1
        // h; only newer gets a deallog.
        DynamicObject old = seedRecord("55", "2", 2 * HOUR);
        DynamicObject newer = seedRecord("55", "2", HOUR);
        DynamicObject running = seedRecord("55", "1", 0);
        DynamicObject windowed = seedRecord("56", "1", HOUR);
        newer.set("deallog", "done");
        SaveServiceHelper.update(newer);

        // DECLARED picks the newer of the two finished records, and EDITING picks the running one.
        assertEquals(newer.getLong("id"), TsateDeclareRecordBusiness.getRecordBySbbid(55L, DeclareStatusEnum.DECLARED).getLong("id"));
        assertEquals(running.getLong("id"), TsateDeclareRecordBusiness.getRecordBySbbid(55L, DeclareStatusEnum.EDITING).getLong("id"));
        // A finished record of sbbid 55 with a deallog answers DECLARED, while nothing answers
        // SUBMITTED.
        assertTrue(TsateDeclareRecordBusiness.existLogInfo(55L, DeclareStatusEnum.DECLARED));
        assertFalse(TsateDeclareRecordBusiness.existLogInfo(55L, DeclareStatusEnum.SUBMITTED));
        // Of the two ids asked for, only running is still in status 1.
        assertEquals(1, TsateDeclareRecordBusiness.getRunningRecordByIds(Arrays.asList(old.getLong("id"), running.getLong("id"))).length);
        // The window keeps QXY ZLSB running records created between 3 h and half an hour ago, so
        // running (age 0) is too new and only windowed is returned.
        List<Long> inWindow = TsateDeclareRecordBusiness.queryRunningRecord(3 * HOUR, HOUR / 2, SupplierEnum.QXY, ExecuteTypeEnums.ZLSB)
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        assertEquals(Collections.singletonList(windowed.getLong("id")), inWindow);
        // The lookup by org text, execute type, channel and SUCCESS returns newer from the two
        // finished records.
        assertEquals(newer.getLong("id"), TsateDeclareRecordBusiness.getRecordByBusinessField(ORG + "", "ZLSB", "1", ExecuteStatusEnum.SUCCESS).getLong("id"));
        // old, created two hours ago, passes with 60, while running, created just now, fails with
        // 5.
        assertTrue(TsateDeclareRecordBusiness.checkEnableRefreshByCreateTime(old.getLong("id"), 60));
        assertFalse(TsateDeclareRecordBusiness.checkEnableRefreshByCreateTime(running.getLong("id"), 5));
    }

    // A17
    @Test
    void timesOutStaleRunningRecords() {
        DynamicObject task = save("tsate_tasktype", "number", "ZLSB");
        DynamicObject stale = seedRecord("1", "1", 2 * HOUR);
        DynamicObject fresh = seedRecord("2", "1", 0);
        stale.set("tasktype", task.getLong("id"));
        fresh.set("tasktype", task.getLong("id"));
        SaveServiceHelper.update(new DynamicObject[]{stale, fresh});

        // Running records of the given orgs and task types that are older than HOUR are set to
        // failed; those still inside the limit are returned.
        List<DynamicObject> left = TsateDeclareRecordBusiness.checkTimeoutRecord(Collections.singletonList(ORG), HOUR, Collections.singletonList(task));
        assertEquals(Collections.singletonList(fresh.getLong("id")), left.stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        DynamicObject timedOut = read(stale);
        assertEquals("3", timedOut.getString("executestatus"));
        assertEquals("任务超时", timedOut.getString("deallog"));
        assertEquals("任务超时", timedOut.getString("detaillog"));
        // detaillog_tag gets the message followed by the limit in milliseconds, here 3600000.
        assertEquals("任务超时" + HOUR, timedOut.getString("detaillog_tag"));
        assertEquals("1", read(fresh).getString("executestatus"));
    }

    // A18
    @Test
    void keepsScreenshotUrls() {
        long id = newRecord().getLong("id");
        TsateDeclareRecordBusiness.addPic(id, new ArrayList<>(Collections.singletonList("http://pic/1.png")));
        assertEquals(Collections.singletonList("http://pic/1.png"), TsateDeclareRecordBusiness.getPic(id));

        List<String> more = new ArrayList<>();
        for (int i = 2; i <= 20; i++) {
            more.add("http://pic/screenshot-" + i + ".png");
        }
        // With 20 URLs piclog names a text file under /taxc/tsate/data after the billno, and
        // getPic still returns all of them in order.
        TsateDeclareRecordBusiness.addPic(id, more);
        DynamicObject rec = TsateDeclareRecordBusiness.getRecordById(id);
        assertEquals("/taxc/tsate/data/" + rec.getString("billno") + ".txt", rec.getString("piclog"));
        List<String> urls = TsateDeclareRecordBusiness.getPic(rec);
        assertEquals(20, urls.size());
        assertEquals("http://pic/screenshot-20.png", urls.get(19));

        // After cleanPic, getPic on the same record returns an empty list.
        TsateDeclareRecordBusiness.cleanPic(rec);
        assertTrue(TsateDeclareRecordBusiness.getPic(rec).isEmpty());
    }
}
