/*
 * Checks which declaration data types an org's channel supplier provides for a declare type, and
 * which suppliers support a data type for a declare type. orgOn binds a supplier to a new top
 * office for ZZSYBNSR only and seeds an org there, so each org's supplier comes from its office's
 * channel.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

class TsateDeclareHistoryBusinessTest extends StoreTestBase {

    private static long orgOn(SupplierEnum supplier) {
        long top = seedTaxOffice(0L);
        seedChannel(supplier, top, DeclareTypeEnum.ZZSYBNSR);
        return seedOrg(supplier.getName(), top);
    }

    // A29
    @Test
    void selectsChannelsThatSupplyDeclarationData() {
        long zwyOrg = orgOn(SupplierEnum.ZWY);
        long gxsjOrg = orgOn(SupplierEnum.GXSJ);
        // Results are unions over the given orgs: ZWY with GXSJ gives only 1 for QYSDSJB, ZWY
        // alone gives 0 and 1 for ZZSYBNSR, and GXSJ alone gives nothing.
        assertEquals(new HashSet<>(Arrays.asList("1")), TsateDeclareHistoryBusiness.getDeclareDataType(Arrays.asList(zwyOrg, gxsjOrg), DeclareTypeEnum.QYSDSJB));
        assertEquals(new HashSet<>(Arrays.asList("0", "1")), TsateDeclareHistoryBusiness.getDeclareDataType(Arrays.asList(zwyOrg), DeclareTypeEnum.ZZSYBNSR));
        assertTrue(TsateDeclareHistoryBusiness.getDeclareDataType(Arrays.asList(gxsjOrg), DeclareTypeEnum.ZZSYBNSR).isEmpty());

        EnumSet<SupplierEnum> all = EnumSet.of(SupplierEnum.QXY, SupplierEnum.YZF, SupplierEnum.ZWY, SupplierEnum.SZYH);
        assertEquals(EnumSet.of(SupplierEnum.QXY), new HashSet<>(TsateDeclareHistoryBusiness.selectSupportSupplier(all, "0", DeclareTypeEnum.CCXWS)));
        // A null data type applies no data-type filter, so YZF joins QXY for CCXWS.
        assertEquals(EnumSet.of(SupplierEnum.QXY, SupplierEnum.YZF), new HashSet<>(TsateDeclareHistoryBusiness.selectSupportSupplier(all, null, DeclareTypeEnum.CCXWS)));
        assertEquals(SupplierEnum.ZWY, TsateDeclareHistoryBusiness.selectSupportSupplierFirst(EnumSet.of(SupplierEnum.ZWY, SupplierEnum.SZYH), "1", DeclareTypeEnum.QYSDSJB));
        // When no supplier in the set supports type 0 for QYSDSJB, selectSupportSupplierFirst
        // returns null rather than throwing.
        assertNull(TsateDeclareHistoryBusiness.selectSupportSupplierFirst(Collections.singleton(SupplierEnum.ZWY), "0", DeclareTypeEnum.QYSDSJB));
    }
}
