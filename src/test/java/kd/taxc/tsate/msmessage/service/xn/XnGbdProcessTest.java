/*
 * Downloads export declarations from XN through TsateTaskMsgHandler, for January 2024 with date
 * type 1, and checks how one is mapped into tdm_export_declaration. The mapping test seeds every
 * base record the conversion must resolve: the org's taxpayer name for the consignor, a customer
 * by name for the consignee, currency 502, and supervision 0110. It also seeds hs code 8471300000
 * in two validity periods and a CMS text map from unit code 035 to kg. A period with no
 * declarations ends the task failed and keeps the message's date type in the record's task
 * context.
 */
package kd.taxc.tsate.msmessage.service.xn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.ChannelApiTestBase;
import kd.taxc.tsate.business.msg.msgtype.TsateBgdDownloadTaskMsg;
import kd.taxc.tsate.business.process.TsateTaskMsgHandler;
import kd.taxc.tsate.common.constant.SupplierEnum;

/** B12 (with B3): export declarations downloaded from XN, converted through the CMS template and saved. */
class XnGbdProcessTest extends ChannelApiTestBase {

    @BeforeEach
    void seedHost() {
    }

    /**
     * The period and date type are fixed, so each test varies only the org.
     */
    private static TaxResult download(long org) {
        TsateBgdDownloadTaskMsg msg = new TsateBgdDownloadTaskMsg();
        msg.setAction(TsateBgdDownloadTaskMsg.ACTION_DOWNLOAD);
        msg.setSupplierEnum(SupplierEnum.XN);
        msg.setOrgId(org);
        msg.setDateType("1");
        msg.setSsqq(date("2024-01-01"));
        msg.setSsqz(date("2024-01-31"));
        return new TsateTaskMsgHandler().action(msg);
    }

    private static DynamicObject record() {
        return DB.table("tsate_declare_record").values().iterator().next();
    }

    @Test
    void downloadedDeclarationsAreMappedAndSaved() {
        long org = seedOrg("91330100MA2ABCDE1X", seedTaxOffice(0L));
        // This taxpayer name matches the consignor in the downloaded declaration, and the
        // consignor is expected to resolve to the org itself.
        save("bastax_taxorg", "org", org, "taxpayer", "Example Co.");
        long customer = save("bd_customer", "name", "ACME Ltd").getLong("id");
        long usd = save("bd_currency", "number", "502").getLong("id");
        long supervision = save("tdm_supervision", "number", "0110").getLong("id");
        long kg = save("bd_measureunits", "number", "kg").getLong("id");
        // Maps the CMS unit code 035 to the text kg, so a goods tradeunit of 035 resolves to the
        // kg measure unit.
        save("tsate_textmap", "channel", SupplierEnum.CMS.getCode(), "funclabel", "unit", "datanumber", "035", "text", "kg");
        // Two hs code rows with the same number: the first ends in 2023 and the second starts in
        // 2024. Only the second covers the declaration's January 2024 dates, so its id is the one
        // expected on the goods row.
        save("tdm_hscode", "number", "8471300000", "startdate", date("2020-01-01"), "enddate", date("2023-12-31"));
        long hscode = save("tdm_hscode", "number", "8471300000", "startdate", date("2024-01-01")).getLong("id");
        // Goods values arrive as strings; itemno 5 is expected back zero-padded as 05.
        JSONObject goods = new JSONObject().fluentPut("itemno", "5").fluentPut("hscode", "8471300000").fluentPut("tradeqty", "12")
                .fluentPut("tradeunit", "035").fluentPut("tradecurrency", "502");
        // Dates arrive as yyyyMMdd, so declarationdate 20240105 must be saved as the Date
        // 2024-01-05.
        api.seed("bgd", "B1", new JSONObject().fluentPut("nsrsbh", "91330100MA2ABCDE1X").fluentPut("bgdno", "B1")
                .fluentPut("declarationno", "530120240000001").fluentPut("declarationdate", "20240105").fluentPut("exportdate", "20240108")
                .fluentPut("consignor", "Example Co.").fluentPut("consignee", "ACME Ltd").fluentPut("supervision", "0110")
                .fluentPut("premiumcurrency", "502").fluentPut("goods", new JSONArray().fluentAdd(goods)));

        TaxResult result = download(org);

        assertTrue(result.isSuccess());
        assertEquals("2", record().getString("executestatus"));
        DynamicObject bgd = DB.table("tdm_export_declaration").values().iterator().next();
        assertEquals("530120240000001", bgd.getString("declarationno"));
        assertEquals(date("2024-01-05"), bgd.get("declarationdate"));
        assertEquals(org, bgd.getLong("org"));
        // consignor resolves to the org id, and consignee resolves to the seeded customer.
        assertEquals(org, bgd.getLong("consignor"));
        assertEquals(customer, bgd.getLong("consignee"));
        assertEquals(supervision, bgd.getLong("supervision"));
        assertEquals(usd, bgd.getLong("premiumcurrency"));
        DynamicObject row = bgd.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("05", row.getString("itemno"));
        assertEquals(hscode, row.getLong("hscode"));
        assertEquals(kg, row.getLong("tradeunit"));
        assertEquals(usd, row.getLong("tradecurrency"));
        // The goods' trade quantity of 12 also fills unwriteoffqty, and the row's datasource is
        // set to 3.
        assertEquals("12", row.getString("unwriteoffqty"));
        assertEquals("3", row.getString("datasource"));
    }

    @Test
    void nothingFoundEndsTheTaskFailed() {
        // This tax number has no seeded bgd entry, so the download finds no declarations.
        TaxResult result = download(seedOrg("91330100MA2ABCDE9X", seedTaxOffice(0L)));

        assertFalse(result.isSuccess());
        // The no-data message is both the result's message and the record's deallog.
        assertEquals("接口未查询到报关单数据。", result.getMessage());
        assertEquals("3", record().getString("executestatus"));
        assertEquals("接口未查询到报关单数据。", record().getString("deallog"));
        // The task context is kept as JSON in taskcontext_tag and holds the message's dateType.
        Map<String, Object> context = JSONObject.parseObject(record().getString("taskcontext_tag"));
        assertEquals("1", context.get("dateType"));
    }
}
