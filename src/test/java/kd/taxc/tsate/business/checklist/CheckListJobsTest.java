/*
 * Exercises the checklist jobs. It compares checklist rows with declaration query results, writes
 * voucher numbers back to payment records, and submits download jobs for pending declare records.
 * Each test seeds base rows with save, runs one business entry point, then reads back the stored
 * rows or the jobs held by JobClient. seedGroup and compareAndRead share the fixed group id 1000
 * and org 100, so tests that use them must seed their declarations and payment records under org
 * 100.
 */
package kd.taxc.tsate.business.checklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;

class CheckListJobsTest extends StoreTestBase {

    /**
     * Every checklist row gets this January period, and the declarations and payment records of
     * the first tests use the same one.
     */
    private static final Date QQ = DateUtils.stringToDate("2024-01-01");
    private static final Date QZ = DateUtils.stringToDate("2024-01-31");

    /** A checklist group of org 100 for January; each row: zsxm id, zspm id, sbzt, sbjg, sbsx, yzpzxh. */
    private static void seedGroup(Object[]... rows) {
        // Org 100 owns the group; its name is the start of the deal log message checked in the
        // voucher test.
        save("bos_org", "id", 100L, "number", "ORG01", "name", "Example Co.");
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("tsate_checklist_group");
        // The fixed id 1000 is what compareAndRead and the voucher write-back look up.
        group.set("id", 1000L);
        group.set("org", 100L);
        for (Object[] r : rows) {
            // Each array becomes one row of the checklist collection in argument order, and the
            // tests index results by that order.
            DynamicObject row = group.getDynamicObjectCollection("checklist").addNew();
            row.set("zsxm", r[0]);
            row.set("zspm", r[1]);
            row.set("skssqq", QQ);
            row.set("skssqz", QZ);
            row.set("sbzt", r[2]);
            row.set("sbjg", r[3]);
            row.set("sbsx", r[4]);
            row.set("yzpzxh", r[5]);
        }
        // The group and all its rows are stored in one save call.
        SaveServiceHelper.save(new DynamicObject[]{group});
    }

    private static DynamicObjectCollection compareAndRead() {
        // Compares group 1000 only, then reloads it so the assertions see the stored compareresult
        // and not the object built in seedGroup.
        CheckListCompareBusiness.compare(Collections.singletonList(1000L));
        return DB.findById(1000L).getDynamicObjectCollection("checklist");
    }

    // A30
    @Test
    void compareWritesResultPerEntry() {
        // Category 809 has no declaration saved for it, which makes the third row the no-data
        // case.
        save("bd_taxcategory", "id", 801L, "number", "001", "name", "增值税");
        save("bd_taxcategory", "id", 802L, "number", "003", "name", "企业所得税");
        save("bd_taxcategory", "id", 809L, "number", "999", "name", "未知");
        // One declaration of org 100 is declared and one is still editing; the first two rows end
        // as no difference and difference.
        save("tsate_declare_query_list", "id", 901L, "org", 100L, "type", "zzsybnsr", "skssqq", QQ, "skssqz", QZ, "declarestatus", "declared");
        save("tsate_declare_query_list", "id", 902L, "org", 100L, "type", "qysdsjb", "skssqq", QQ, "skssqz", QZ, "declarestatus", "editing");
        // The fourth row has no zsxm and ends with no compare result at all (null), not
        // NONE_COMPARE_DATA.
        seedGroup(new Object[]{801L, null, "1", null, null, null},
                new Object[]{802L, null, "1", "已申报", null, null},
                new Object[]{809L, null, "1", null, null, null},
                new Object[]{null, null, "1", null, null, null});

        DynamicObjectCollection rows = compareAndRead();

        assertEquals(CompareResultEnum.NO_DIFF.getCode(), rows.get(0).getString("compareresult"));
        assertEquals(CompareResultEnum.DIFF.getCode(), rows.get(1).getString("compareresult"));
        assertEquals(CompareResultEnum.NONE_COMPARE_DATA.getCode(), rows.get(2).getString("compareresult"));
        assertNull(rows.get(3).getString("compareresult"));
    }

    // A30: property and other-income declarations are matched through their sub-rows; a candidate
    // declaration without any sub-row is no match.
    @Test
    void compareSubTableCategoriesWithoutSubRows() {
        save("bd_taxcategory", "id", 805L, "number", "007", "name", "房产税");
        save("bd_taxcategory", "id", 806L, "number", "028", "name", "其他收入");
        save("tpo_zspm", "id", 807L, "number", "0086", "name", "工会经费");
        Date yearEnd = DateUtils.stringToDate("2024-12-31");
        save("tsate_declare_query_list", "id", 903L, "org", 100L, "type", "ccxws", "skssqq", QQ, "skssqz", yearEnd, "declarestatus", "declared");
        save("tsate_declare_query_list", "id", 904L, "org", 100L, "type", "qtsf_tysbb", "skssqq", QQ, "skssqz", yearEnd, "declarestatus", "declared");
        // The second row also carries a zspm id (807), so both a category-only row and a
        // category-plus-item row are matched here.
        seedGroup(new Object[]{805L, null, "1", null, null, null}, new Object[]{806L, 807L, "1", null, null, null});

        DynamicObjectCollection rows = compareAndRead();

        assertEquals(CompareResultEnum.NONE_COMPARE_DATA.getCode(), rows.get(0).getString("compareresult"));
        assertEquals(CompareResultEnum.NONE_COMPARE_DATA.getCode(), rows.get(1).getString("compareresult"));
    }

    // A31
    @Test
    void writesVoucherNumbersBackAndReportsIncompleteRows() {
        save("bd_taxcategory", "id", 801L, "number", "001", "name", "增值税");
        // The only payment record for org 100, the January period and category 801; it receives
        // the first row's yzpzxh.
        save("bdtaxr_pay_record", "id", 950L, "org", 100L, "skssqq", QQ, "skssqz", QZ, "zsxm", 801L);
        // The second row has a sbsx but no yzpzxh, which produces the failure text in the declare
        // record's log.
        seedGroup(new Object[]{801L, null, null, null, "增值税申报", "Y001"},
                new Object[]{801L, null, null, null, "附加税申报", null});

        // Loads group 1000 and writes back for the QXY channel.
        CheckListDownloadedDataBusiness.reverseElectrictaxnoAndYspznoById(1000L, SupplierEnum.QXY);

        assertEquals("Y001", DB.findById(950L).getString("yzpzxh"));
        // The run is also logged as a tsate_declare_record of the JKPZFX execute type, whose
        // deallog begins with the org name followed by the failing row's sbsx.
        DynamicObject record = QueryServiceHelper.queryOne("tsate_declare_record", "executetype,executestatus,deallog",
                new QFilter[]{new QFilter("executetype", "=", ExecuteTypeEnums.JKPZFX.getExecuteType())});
        assertEquals("3", record.getString("executestatus"));
        assertTrue(record.getString("deallog").startsWith("Example Co.附加税申报凭证反写失败：缴款结果信息中电子税票号、应税凭证号为空。"));

        // An unknown group id throws a business exception instead of returning quietly.
        KDBizException e = assertThrows(KDBizException.class,
                () -> CheckListDownloadedDataBusiness.reverseElectrictaxnoAndYspznoById(99L, SupplierEnum.QXY));
        assertEquals("未找到对应数据，请确认。", e.getMessage());
    }

    // A32
    @Test
    void submitsDownloadJobsForPendingRecords() {
        // An office with parent 0; its id is expected back as taxorgid in the first job.
        long office = seedTaxOffice(0L);
        long org = seedOrg("91330100MA2ABCDE1X", office);
        // Supplier rows let the records' declarechannel ids resolve to QXY and YZF.
        for (SupplierEnum s : new SupplierEnum[]{SupplierEnum.QXY, SupplierEnum.YZF}) {
            save("tsate_supplier", "id", s.getId(), "number", s.getCode());
        }
        seedTaskType(ExecuteTypeEnums.SBQC);
        seedTaskType(ExecuteTypeEnums.SYXXXZ);
        long sbqc = save("tsate_declare_record", "org", org, "declarechannel", SupplierEnum.QXY.getId(), "tasktype",
                ExecuteTypeEnums.SBQC.getId(), "executestatus", "1", "type", "zzsybnsr").getLong("id");
        // Only executestatus "1" records become jobs; this status "2" record is skipped, which
        // leaves two jobs in total.
        save("tsate_declare_record", "org", org, "declarechannel", SupplierEnum.QXY.getId(), "tasktype",
                ExecuteTypeEnums.SBQC.getId(), "executestatus", "2", "type", "zzsybnsr");
        long yzf = save("tsate_declare_record", "org", org, "declarechannel", SupplierEnum.YZF.getId(), "tasktype",
                ExecuteTypeEnums.SYXXXZ.getId(), "executestatus", "1", "skssqq", QQ, "skssqz", QZ, "taskcontext_tag", "month").getLong("id");

        // QXY checklist downloads are submitted before YZF downloads of the given task type id, so
        // the job list follows this call order.
        CheckListDownloadedDataBusiness.sendDownloadQxySbqcMsg();
        CheckListDownloadedDataBusiness.sendDownloadYzfMsg(String.valueOf(ExecuteTypeEnums.SYXXXZ.getId()));

        List<JobInfo> jobs = JobClient.getJobs();
        assertEquals(2, jobs.size());
        Map<String, Object> p = jobs.get(0).getParams();
        assertEquals(sbqc, p.get("recordid"));
        assertEquals("91330100MA2ABCDE1X", p.get("nsrsbh"));
        assertEquals(office, p.get("taxorgid"));
        assertEquals("SBSXXZ", p.get("taskCode"));
        assertEquals("sbqc", p.get("key"));
        p = jobs.get(1).getParams();
        assertEquals(yzf, p.get("recordid"));
        assertEquals("SYXXXZ", p.get("taskCode"));
        // The YZF job carries the supplier as the string "5".
        assertEquals("5", p.get("supplier"));
        // dateType comes from the record's taskcontext_tag, and skssqq from its period start.
        assertEquals("month", p.get("dateType"));
        assertEquals(QQ, p.get("skssqq"));
    }
}
