/*
 * Tests the CCXWS rules of TsateCcxwsBussiness and the direct-declare validation that applies
 * them. Each test makes an org per supplier whose top office has that supplier as channel for
 * CCXWS and QYSDSNB. It then seeds CCXWS declarations with sub-tax rows in tcret_ccxws_zb_hb and
 * an optional detail flag in tcret_declare_main, and checks either the failure messages from
 * failures or the task parameters and sub-table queries. Messages end with the org name, which
 * orgOf builds from the supplier name, so expected text such as "org QXY" follows from the seed.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxEnum;

class TsateCcxwsBussinessTest extends StoreTestBase {

    /** An org (named after the supplier) whose top office has the supplier as CCXWS channel. */
    private static long[] orgOf(SupplierEnum supplier) {
        long office = seedTaxOffice(0L);
        long org = seedOrg("org " + supplier.name(), office);
        seedChannel(supplier, office, DeclareTypeEnum.CCXWS, DeclareTypeEnum.QYSDSNB);
        return new long[]{org, office};
    }

    /** A CCXWS declaration of the org with its sub-tax rows (tcret_ccxws_zb_hb) and, when given, its detail flag. */
    private static long ccxws(long[] org, String from, Boolean detail, String... taxes) {
        // The period runs from the given start to 12-31 of the same year: substring(0, 5) keeps
        // "yyyy-", so 2021-01-01 gives 2021-12-31.
        long id = seedDeclare(org[0], org[1], DeclareTypeEnum.CCXWS, from, from.substring(0, 5) + "12-31").getLong("id");
        for (String tax : taxes) {
            // sbbid is stored as text here but as a number in tcret_declare_main below. Each tax
            // name gives its own row, so a repeated name gives repeated rows.
            save("tcret_ccxws_zb_hb", "sbbid", String.valueOf(id), "taxtype", tax, "startdate", date(from), "enddate", date(from));
        }
        // A null detail writes no tcret_declare_main row at all, which is a different case from
        // writing false.
        if (detail != null) {
            save("tcret_declare_main", "sbbid", id, "detaildeclare", detail.toString());
        }
        return id;
    }

    @Test
    void ccxwsDeclarationNeedsTaxSourcesAndSupportedTaxes() {
        long[] qxy = orgOf(SupplierEnum.QXY);
        long ok = ccxws(qxy, "2021-01-01", true, "印花税");
        long imported = ccxws(qxy, "2022-01-01", true, "房产税");
        // datatype 2 is set directly on the stored row, without a save, and that alone turns this
        // declaration into the failing imported case.
        DB.table("tpo_declare_main_tsc").get(imported).set("datatype", "2");
        long unsupported = ccxws(qxy, "2023-01-01", true, "契税");

        Map<Long, String> fails = failures(ok, imported, unsupported);

        // ok passes, so only the other two declarations have entries.
        assertEquals(2, fails.size());
        assertEquals("手工引入的申报表数据缺少税源信息，暂不支持直连申报，请调整申报表后再申报：org QXY不符合。", fails.get(imported));
        assertEquals("契税暂不支持直连申报，请调整申报表后再申报：org QXY不符合。", fails.get(unsupported));
    }

    @Test
    void supportedTaxesDependOnHowManyAreDeclaredTogether() {
        long[] qxy = orgOf(SupplierEnum.QXY);
        long single = ccxws(qxy, "2020-01-01", true, "水资源税");
        long propertyAndLand = ccxws(qxy, "2021-01-01", true, "房产税", "城镇土地使用税");
        long stampAndVehicle = ccxws(qxy, "2022-01-01", true, "印花税", "车船税");
        long three = ccxws(qxy, "2023-01-01", true, "房产税", "城镇土地使用税", "印花税");
        long none = ccxws(qxy, "2024-01-01", true);

        Map<Long, String> fails = failures(single, propertyAndLand, stampAndVehicle, three, none);

        // A single tax and the property-and-land pair pass, and so does a form with no sub-rows
        // while other forms in the batch have rows; two taxes outside that pair, or three taxes,
        // fail.
        assertEquals(new HashSet<>(Arrays.asList(stampAndVehicle, three)), fails.keySet());
        assertTrue(fails.get(stampAndVehicle).endsWith("暂不支持同时申报，请调整申报表后再申报：org QXY不符合。"));
        assertTrue(fails.get(three).contains("与"), fails.get(three));
        // A batch holding only a form without sub-rows gives no failures either.
        assertTrue(failures(ccxws(qxy, "2025-01-01", null)).isEmpty(), "a form without sub-rows in a batch without any");
    }

    @Test
    void propertyAndLandTaxRulesOfEachChannel() {
        long[] yzf = orgOf(SupplierEnum.YZF);
        long summary = ccxws(yzf, "2021-01-01", false, "房产税");
        long both = ccxws(yzf, "2022-01-01", true, "房产税", "城镇土地使用税");
        long[] szyh = orgOf(SupplierEnum.SZYH);
        // For SZYH the org's fcs and cztdsys switches in bastax_taxorg are read; with both on,
        // declaring land tax alone fails.
        DB.table("bastax_taxorg").get(szyh[0]).set("fcs", true);
        DB.table("bastax_taxorg").get(szyh[0]).set("cztdsys", true);
        long szyhAlone = ccxws(szyh, "2021-01-01", true, "城镇土地使用税");
        long[] szyhUnknown = orgOf(SupplierEnum.SZYH);
        long noSwitch = ccxws(szyhUnknown, "2021-01-01", true, "房产税");
        // Removing the org row leaves the switches unreadable, which produces the noSwitch
        // message.
        DB.table("bastax_taxorg").remove(szyhUnknown[0]);
        long[] zwy = orgOf(SupplierEnum.ZWY);
        DB.table("bastax_taxorg").get(zwy[0]).set("fcs", true);
        DB.table("bastax_taxorg").get(zwy[0]).set("cztdsys", true);
        // For ZWY the declare date and a tdm_fcs_basic_info row starting 2022-01-01 decide the
        // result: zwyWithSource, declared in 2022 while that source exists, must declare both
        // taxes, while zwyAlone, declared in 2021, passes.
        long zwyAlone = ccxws(zwy, "2021-01-01", null, "房产税");
        DB.table("tpo_declare_main_tsc").get(zwyAlone).set("declaredate", date("2021-06-01"));
        long zwyWithSource = ccxws(zwy, "2022-01-01", null, "房产税");
        DB.table("tpo_declare_main_tsc").get(zwyWithSource).set("declaredate", date("2022-06-01"));
        save("tdm_fcs_basic_info", "org", zwy[0], "status", "C", "startdate", date("2022-01-01"));

        Map<Long, String> fails = failures(summary, both, szyhAlone, noSwitch, zwyAlone, zwyWithSource);

        assertEquals(5, fails.size());
        assertTrue(fails.get(noSwitch).startsWith("未查询到组织的房产税和土地税开关状态，请维护相关信息："));
        assertEquals("非明细申报表暂不支持直连申报，请调整申报表后再申报：org YZF不符合。", fails.get(summary));
        assertEquals("房产税和城镇土地使用税暂不支持同时申报，请调整申报表后再申报：org YZF不符合。", fails.get(both));
        assertEquals("房产税和土地使用税需要一同申报，请调整申报表后再申报：org SZYH不符合。", fails.get(szyhAlone));
        assertEquals("房产税和土地使用税需要一同申报，请调整申报表后再申报：org ZWY不符合。", fails.get(zwyWithSource));
    }

    @Test
    void detailFlagIsNeededEvenWhenNoFormHasOne() {
        long[] szyh = orgOf(SupplierEnum.SZYH);
        // Both taxes together would satisfy SZYH's pairing rule; only the missing
        // tcret_declare_main row makes this form fail as non-detail.
        long noFlag = ccxws(szyh, "2021-01-01", null, "房产税", "城镇土地使用税");

        assertEquals("非明细申报表暂不支持直连申报，请调整申报表后再申报：org SZYH不符合。", failures(noFlag).get(noFlag));
    }

    @Test
    void declarationIsSplitIntoOneTaskPerTaxWhereTheChannelNeedsIt() {
        long[] qxy = orgOf(SupplierEnum.QXY);
        DynamicObject propertyAndLand = DB.table("tpo_declare_main_tsc").get(ccxws(qxy, "2021-01-01", true, "房产税", "城镇土地使用税"));
        DynamicObject environment = DB.table("tpo_declare_main_tsc").get(ccxws(qxy, "2022-01-01", true, "环境保护税"));
        DynamicObject annual = seedDeclare(qxy[0], qxy[1], DeclareTypeEnum.QYSDSNB, "2021-01-01", "2021-12-31");

        // For QXY the property-and-land form splits into one map per tax, with typeNumber fcs and
        // cztdsys, and each keeps the joined declaretype fcscztdsys.
        List<Map<String, Object>> split = TsateCcxwsBussiness.getTaskParamByDeclareMainModel3(propertyAndLand, params(SupplierEnum.QXY));
        Set<Object> typeNumbers = new HashSet<>();
        split.forEach(p -> typeNumbers.add(p.get("typeNumber")));
        assertEquals(new HashSet<>(Arrays.asList("fcs", "cztdsys")), typeNumbers);
        assertEquals("fcscztdsys", split.get(0).get("declaretype"));

        // SZYH keeps one combined map that carries no taxtype.
        List<Map<String, Object>> combined = TsateCcxwsBussiness.getTaskParamByDeclareMainModel3(propertyAndLand, params(SupplierEnum.SZYH));
        assertEquals(1, combined.size());
        assertNull(combined.get(0).get("taxtype"));

        Map<String, Object> yzfEnvironment = TsateCcxwsBussiness.getTaskParamByDeclareMainModel3(environment, params(SupplierEnum.YZF)).get(0);
        assertEquals("tcept", yzfEnvironment.get("typeNumber"));
        // YZF maps environment tax to typeNumber tcept with taxtype 018, while for QXY the same
        // form's declaretype is tcept.
        assertEquals("018", yzfEnvironment.get("taxtype"));
        assertEquals("tcept", TsateCcxwsBussiness.getTaskParamByDeclareMainModel3(environment, params(SupplierEnum.QXY)).get(0).get("declaretype"));
        DynamicObject noTaxRows = DB.table("tpo_declare_main_tsc").get(ccxws(qxy, "2023-01-01", true));
        // A CCXWS form with no sub-tax rows yields no task maps.
        assertTrue(TsateCcxwsBussiness.getTaskParamByDeclareMainModel3(noTaxRows, params(SupplierEnum.QXY)).isEmpty());

        Map<String, Object> yzfAnnual = TsateCcxwsBussiness.getTaskParamByDeclareMainModel3(annual, params(SupplierEnum.YZF)).get(0);
        assertEquals("003", yzfAnnual.get("taxtype"));
        Map<String, Object> qxyParams = params(SupplierEnum.QXY);
        // For a non-CCXWS declaration, YZF gets taxtype 003, and QXY gets back a single map equal
        // to the params it passed in.
        assertEquals(Collections.singletonList(qxyParams), TsateCcxwsBussiness.getTaskParamByDeclareMainModel3(annual, qxyParams));
    }

    /**
     * Only channelnumber is set, and it carries the supplier's code.
     */
    private static Map<String, Object> params(SupplierEnum supplier) {
        Map<String, Object> params = new HashMap<>();
        params.put("channelnumber", supplier.getCode());
        return params;
    }

    @Test
    void subTableQueriesAnswerEveryAskedIdOnceAnyRowExists() {
        long[] qxy = orgOf(SupplierEnum.QXY);
        // Two 房产税 rows and one 契税 row give three info rows but a two-element tax-type set, because
        // the set drops the duplicate.
        String withRows = String.valueOf(ccxws(qxy, "2021-01-01", true, "房产税", "房产税", "契税"));
        String without = String.valueOf(ccxws(qxy, "2022-01-01", null));
        List<String> ids = Arrays.asList(withRows, without);

        // Asked only for an id without rows, the query returns an empty map; once any asked id has
        // rows, every asked id gets an entry, which is empty for ids without rows.
        assertTrue(TsateCcxwsBussiness.queryCcxwsSbbTaxType(Collections.singletonList(without)).isEmpty());
        Map<String, Set<String>> taxTypes = TsateCcxwsBussiness.queryCcxwsSbbTaxType(ids);
        assertEquals(new HashSet<>(Arrays.asList("房产税", "契税")), taxTypes.get(withRows));
        assertEquals(Collections.emptySet(), taxTypes.get(without));
        // For withRows the enum set holds only FCS, so the two 房产税 rows collapse and 契税 adds no
        // member.
        assertEquals(Collections.singleton(TaxEnum.FCS), TsateCcxwsBussiness.queryCcxwsSbbTaxType2(ids).get(withRows));
        List<Map<String, String>> info = TsateCcxwsBussiness.queryCcxwsSbbTaxInfo(ids).get(withRows);
        assertEquals(3, info.size());
        assertEquals("2021-01-01", info.get(0).get("skssqq"));
        Map<String, Boolean> detail = TsateCcxwsBussiness.queryCcxwsIsDetailDeclare(ids);
        assertTrue(detail.get(withRows));
        // A form with no tcret_declare_main row reads as not detail.
        assertFalse(detail.get(without));
        save("tcret_ccxws_jmfb", "sbbid", withRows, "jmxz", "0001");
        assertEquals("0001", TsateCcxwsBussiness.queryCcxwsJmfbInfoBySbbId("tcret_ccxws_jmfb", "sbbid,jmxz", withRows).get(0).getString("jmxz"));
        // Both sides are copied into ArrayLists, so the comparison ignores the type of the
        // returned collection.
        assertEquals(new ArrayList<>(), new ArrayList<>(TsateCcxwsBussiness.queryCcxwsJmfbInfoBySbbId("tcret_ccxws_jmfb", "sbbid,jmxz", without)));
    }
}
