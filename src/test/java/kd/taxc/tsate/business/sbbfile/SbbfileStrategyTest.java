/*
 * Checks how each channel's declaration-file strategy turns a return into SBBFILE task records and
 * each record into task parameters. A CCXWS return gets one tcret_ccxws_zb_hb row per tax, and
 * bd_taxcategory rows give FCS the number 007 and CZTDSYS 009. QXY and YZF are expected to make
 * one record per tax; ZWY puts house and land taxes in one record and stamp tax in another.
 * genTaskParamsByRecord must always return a single map with task code SBBFILE and the channel's
 * code.
 */
package kd.taxc.tsate.business.sbbfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxEnum;

class SbbfileStrategyTest extends StoreTestBase {

    private long org;
    private long office;

    @BeforeEach
    void seedOrg() {
        office = seedTaxOffice(0L);
        org = seedOrg("91330100C", office);
        // Categories are saved under the enum's own id, so a lookup by TaxEnum id finds these
        // numbers.
        save("bd_taxcategory", "id", TaxEnum.FCS.getId(), "number", "007");
        save("bd_taxcategory", "id", TaxEnum.CZTDSYS.getId(), "number", "009");
    }

    /** A CCXWS return holding these taxes (tcret_ccxws_zb_hb rows by tax name). */
    private DynamicObject ccxws(TaxEnum... taxes) {
        DynamicObject declare = seedDeclare(org, office, DeclareTypeEnum.CCXWS, "2024-01-01", "2024-03-31");
        for (TaxEnum tax : taxes) {
            // Each tax row is tied to the return by sbbid and names its tax by TaxEnum.getName().
            save("tcret_ccxws_zb_hb", "sbbid", declare.getLong("id"), "taxtype", tax.getName());
        }
        return declare;
    }

    private static Set<Object> values(List<? extends Map<String, Object>> maps, String key) {
        Set<Object> set = new HashSet<>();
        maps.forEach(map -> set.add(map.get(key)));
        return set;
    }

    /**
     * Asserts the rules that hold for every strategy's parameters, then returns the only map for
     * channel-specific checks.
     */
    private static Map<String, Object> params(AbstracSbbfileStratege strategy, DynamicObject record, SupplierEnum supplier) {
        List<Map<String, Object>> params = strategy.genTaskParamsByRecord(record, "91330100C", supplier);
        assertEquals(1, params.size());
        assertEquals("SBBFILE", params.get(0).get("taskCode"));
        assertEquals(supplier.getCode(), params.get(0).get("supplier"));
        return params.get(0);
    }

    // B16
    @Test
    void qxyMakesOneRecordPerTaxWithItsTaxNumber() {
        QxyStrategy qxy = new QxyStrategy();
        List<DynamicObject> records = qxy.genTaskRecordByDeclaremain(ccxws(TaxEnum.FCS, TaxEnum.CZTDSYS), SupplierEnum.QXY);
        assertEquals(2, records.size());
        Set<Object> typeNumbers = new HashSet<>();
        Set<Object> taxNumbers = new HashSet<>();
        for (DynamicObject record : records) {
            // Both QXY records keep the combined type fcscztdsys; only typeNumber and taxtype in
            // their parameters set them apart.
            assertEquals("fcscztdsys", record.getString("type"));
            assertEquals("SBBFILE", record.getString("executetype"));
            Map<String, Object> params = params(qxy, record, SupplierEnum.QXY);
            assertEquals(org, params.get("org"));
            typeNumbers.add(params.get("typeNumber"));
            taxNumbers.add(params.get("taxtype"));
        }
        assertEquals(new HashSet<>(Arrays.asList("fcs", "cztdsys")), typeNumbers);
        // QXY passes the category number, 007 or 009, as taxtype.
        assertEquals(new HashSet<>(Arrays.asList("007", "009")), taxNumbers);

        // The VAT record is expected to take the id of the category numbered 001 as its taxtype.
        long vatTax = save("bd_taxcategory", "number", "001").getLong("id");
        DynamicObject vat = qxy.genTaskRecordByDeclaremain(seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-03-31"), SupplierEnum.QXY).get(0);
        assertEquals(vatTax, vat.getLong("taxtype"));
        // For a return that is not CCXWS, typeNumber is the declaration type itself.
        assertEquals("zzsybnsr", params(qxy, vat, SupplierEnum.QXY).get("typeNumber"));
    }

    @Test
    void yzfPassesTheTaxCodeOfEachRecord() {
        YzfStrategy yzf = new YzfStrategy();
        List<DynamicObject> records = yzf.genTaskRecordByDeclaremain(ccxws(TaxEnum.FCS, TaxEnum.CZTDSYS), SupplierEnum.YZF);
        assertEquals(2, records.size());
        Set<Object> taxCodes = new HashSet<>();
        for (DynamicObject record : records) {
            // Each YZF record carries a taskcontext_tag JSON whose xzpz.pztype is 1.
            assertEquals("1", JSON.parseObject(record.getString("taskcontext_tag")).getJSONObject("xzpz").getString("pztype"));
            taxCodes.add(params(yzf, record, SupplierEnum.YZF).get("taxtype"));
        }
        // Unlike QXY, YZF passes the tax codes fcs and cztdsys rather than category numbers.
        assertEquals(new HashSet<>(Arrays.asList("fcs", "cztdsys")), taxCodes);
    }

    @Test
    void zwyMakesOneRecordForHouseAndLandAndOneForStampTax() {
        ZwyStrategy zwy = new ZwyStrategy();
        List<DynamicObject> records = zwy.genTaskRecordByDeclaremain(ccxws(TaxEnum.FCS, TaxEnum.CZTDSYS, TaxEnum.YHS), SupplierEnum.ZWY);
        // The two ZWY records come in no fixed order, so their types are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("fcscztdsys", "yhs")), new HashSet<>(Arrays.asList(records.get(0).getString("type"), records.get(1).getString("type"))));
        Map<String, Object> params = params(zwy, records.get(0), SupplierEnum.ZWY);
        // The ZWY parameters carry no taxtype key, and the record's taxtype is null.
        assertFalse(params.containsKey("taxtype"));
        assertNull(records.get(0).get("taxtype"));
        // A VAT return yields one ZWY record.
        assertEquals(1, zwy.genTaskRecordByDeclaremain(seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-03-31"), SupplierEnum.ZWY).size());
    }
}
