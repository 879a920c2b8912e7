/*
 * Checks TsateCommonConfig's lookups: the tax office chain of an org, its declaration channels per
 * declare type, its taxpayer number, and parameter settings. The data is a three-level office tree
 * with channels on the top office. The second test shows an org whose tax main row has status "A"
 * getting nothing back from these lookups.
 */
package kd.taxc.tsate.business.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

class TsateCommonConfigTest extends StoreTestBase {

    /**
     * Used as the taxation system id for the office, supplier and taxpayer number lookups.
     */
    private static final long MAINLAND = 1L;

    // A28
    @Test
    void resolvesOfficesChannelsAndParameters() {
        // Offices chain top to city to district through their parent ids, and the org sits on the
        // district office.
        long top = seedTaxOffice(0L);
        long city = seedTaxOffice(top);
        long district = seedTaxOffice(city);
        long org = seedOrg("91330100A", district);
        // Channels are set on the top office, yet the district org finds them through its top
        // office.
        seedChannel(SupplierEnum.QXY, top, DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.CCXWS);
        seedChannel(SupplierEnum.ZWY, top, DeclareTypeEnum.QYSDSJB);
        // The YZF channel is stored disabled, so XFSJFJ finds no supplier and YZF is absent from
        // the org's supplier set.
        DynamicObject disabled = seedChannel(SupplierEnum.YZF, top, DeclareTypeEnum.XFSJFJ);
        disabled.set("enable", "0");
        SaveServiceHelper.update(disabled);
        save("tsate_param_setting", "key", "tsate_mock", "value", "1");

        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        assertEquals(district, cfg.getTaxofficeId(org, MAINLAND).longValue());
        assertEquals(top, cfg.getTopTaxofficeId(org, MAINLAND).longValue());
        assertEquals(Collections.singletonMap(org, top), cfg.getTopTaxofficeId(Arrays.asList(org)));
        assertEquals(top, cfg.getTopTaxofficeId(city).longValue());
        assertEquals(city, cfg.getTaxofficeInfo(district).get("parent"));
        assertEquals(1010868748401298555L, cfg.getXzqfWithTopTaxOffice().get("330000").longValue());

        assertEquals(SupplierEnum.QXY, cfg.getSupplier(org, DeclareTypeEnum.ZZSYBNSR));
        assertEquals(SupplierEnum.ZWY, cfg.getSupplierByTaxOffice(district, DeclareTypeEnum.QYSDSJB));
        assertNull(cfg.getSupplier(org, DeclareTypeEnum.XFSJFJ));
        assertEquals(EnumSet.of(SupplierEnum.QXY, SupplierEnum.ZWY), new HashSet<>(cfg.getAllSupplier(org)));
        // QXY is set up for CCXWS, so this check passes; ZWY only has QYSDSJB, so ZZSYBNSR fails.
        assertTrue(cfg.checkSupplierExist(org, MAINLAND, SupplierEnum.QXY, TemplateEnum.CCXWS));
        assertFalse(cfg.checkSupplierExist(org, MAINLAND, SupplierEnum.ZWY, TemplateEnum.ZZSYBNSR));

        assertEquals(Collections.singletonMap(org, "91330100A"), cfg.getNsrsbh(Arrays.asList(org), MAINLAND));
        assertEquals("1", cfg.getPramSettingValue("tsate_mock"));
        // True because tsate_mock holds "1"; without that setting, as in the second test, it is
        // false.
        assertTrue(cfg.tsateMockEnable());
        assertNull(cfg.getPramSettingValue("missing"));
    }

    @Test
    void orgWithoutAuditedTaxMainHasNoOfficeOrChannel() {
        long top = seedTaxOffice(0L);
        long org = 7005L;
        // With status "A" this org gets no office, no supplier and no top office entry, although a
        // channel exists on its office.
        save("tctb_tax_main", "orgid", org, "taxationsys", MAINLAND, "taxoffice", top, "status", "A", "enable", "1", "istaxpayer", true);
        seedChannel(SupplierEnum.QXY, top, DeclareTypeEnum.ZZSYBNSR);
        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        assertNull(cfg.getTaxofficeId(org, MAINLAND));
        assertNull(cfg.getSupplier(org, DeclareTypeEnum.ZZSYBNSR));
        assertTrue(cfg.getAllSupplier(org).isEmpty());
        assertTrue(cfg.getTopTaxofficeId(Arrays.asList(org)).isEmpty());
        assertFalse(cfg.tsateMockEnable());
    }
}
