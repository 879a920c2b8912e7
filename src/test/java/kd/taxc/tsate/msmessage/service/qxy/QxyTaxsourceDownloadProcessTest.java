/*
 * Runs the SYXXXZ tax-source download for QXY through TsateTaskMsgHandler, always for tax category
 * FCS and the single source type FCJCXX. download opens a declare record at status 1. refresh,
 * given that record's id, fetches the sources, saves them to tsate_taxsource under the org and
 * sets their diffstatus. Since refresh needs the id that download wrote, the calls must go in that
 * order. A download for an org that was never seeded fails the task instead of throwing.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.ChannelApiTestBase;
import kd.taxc.tsate.business.msg.msgtype.TsateTaxsourceDownloadTaskMsg;
import kd.taxc.tsate.business.process.TsateTaskMsgHandler;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/** B13: tax sources downloaded from QXY, fetched on refresh and compared automatically. */
class QxyTaxsourceDownloadProcessTest extends ChannelApiTestBase {

    private long org;

    @BeforeEach
    void seed() {
        org = seedOrg("91330100MA2ABCDE1X", seedTaxOffice(0L));
    }

    /**
     * download passes orgId and refresh passes only recordId; the tax category and source types
     * are the same on every call.
     */
    private static TaxResult run(String action, Long orgId, Long recordId) {
        TsateTaxsourceDownloadTaskMsg msg = new TsateTaxsourceDownloadTaskMsg();
        msg.setExecuteTypeEnum(ExecuteTypeEnums.SYXXXZ);
        msg.setSupplierEnum(SupplierEnum.QXY);
        msg.setAction(action);
        msg.setOrgId(orgId);
        msg.setRecordId(recordId);
        msg.setTaxtypeId(TaxCategoryEnum.FCS.getId());
        msg.setTaxsourceTypeIds(Collections.singletonList(TaxSourceTypeEnum.FCJCXX.getId()));
        return new TsateTaskMsgHandler().action(msg);
    }

    private static DynamicObject record() {
        return DB.table("tsate_declare_record").values().iterator().next();
    }

    @Test
    void downloadThenRefreshSavesAndComparesTaxSources() {
        // One tax source for the org's tax number, keyed FC1, with its XML in bwTag; refresh must
        // turn it into a tsate_taxsource row.
        api.seed("taxsource", "FC1", new JSONObject().fluentPut("nsrsbh", "91330100MA2ABCDE1X")
                .fluentPut("taxSourceType", TaxSourceTypeEnum.FCJCXX.getId()).fluentPut("taxSourceNumber", "FC1")
                .fluentPut("taxSourceName", "office building").fluentPut("xzpc", "3")
                .fluentPut("bwTag", "<metaxml><row><number>FC1</number></row></metaxml>"));

        TaxResult download = run("download", org, null);
        assertTrue(download.isSuccess());
        assertEquals("1", record().getString("executestatus"));
        // The record's bill number ends with the tax-category suffix -FCS.
        assertTrue(record().getString("billno").endsWith("-FCS"));

        assertTrue(run("refresh", null, record().getLong("id")).isSuccess());
        assertEquals("2", record().getString("executestatus"));
        DynamicObject taxsource = DB.table("tsate_taxsource").values().iterator().next();
        assertEquals("FC1", taxsource.getString("taxsourcenumber"));
        assertEquals(org, taxsource.getLong("org"));
        // diffstatus 4 is the value the automatic comparison is expected to leave on this saved
        // source.
        assertEquals("4", taxsource.getString("diffstatus"));
    }

    @Test
    void refusedDownloadFailsTheTask() {
        // 424242 is an org id that was never seeded, so the download is expected to fail. The
        // failure is returned, not thrown, with status 3 and the traceid prefix in deallog.
        TaxResult download = run("download", 424242L, null);

        assertFalse(download.isSuccess());
        assertEquals("3", record().getString("executestatus"));
        assertTrue(record().getString("deallog").startsWith("任务执行异常(traceid-"));
    }
}
