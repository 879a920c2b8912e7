/*
 * Checks SbpzHelper's lookups and its match between a declaration-file task record and a
 * tsate_sbpz_admin voucher. matchSbbfileRecord accepts the voucher built from the same org, period
 * and declaration type. Changing only the data source to 2, or only the period end, is enough to
 * reject it. The lookups map execute types to voucher names and pztype codes, a declaration type
 * and category number to template types, and a tcret tax code to a category number.
 */
package kd.taxc.tsate.business.sbpz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

class SbpzHelperTest extends StoreTestBase {

    // B17
    @Test
    void matchesDeclarationFileVoucherWithItsTaskRecord() {
        long office = seedTaxOffice(0L);
        long org = seedOrg("91330100B", office);
        DynamicObject declare = seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-03-31");
        // The record is built from the return for the QXY channel and is not saved.
        DynamicObject record = TsateDeclareRecordBusiness.newSbbfileObjectByDeclaremain(declare, SupplierEnum.QXY);
        DynamicObject voucher = save("tsate_sbpz_admin", "org", org, "name", SbpzHelper.getPznameByExecuteType("SBBFILE"),
                "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"), "declaretype", "zzsybnsr", "datasource", "1",
                "pztype", SbpzHelper.getPztypeByTaskType(record.getString("executetype")));

        assertEquals("申报表文件", voucher.getString("name"));
        // The record's execute type maps to pztype 1.
        assertEquals("1", voucher.getString("pztype"));
        assertTrue(SbpzHelper.matchSbbfileRecord(record, voucher));
        voucher.set("datasource", "2");
        assertFalse(SbpzHelper.matchSbbfileRecord(record, voucher));
        voucher.set("datasource", "1");
        voucher.set("skssqz", date("2024-04-30"));
        // A quarter end moved to April no longer matches the record's period.
        assertFalse(SbpzHelper.matchSbbfileRecord(record, voucher));
    }

    @Test
    void namesTypesAndTemplateTypes() {
        assertEquals("完税证明", SbpzHelper.getPznameByExecuteType(ExecuteTypeEnums.WSPZ));
        // An unknown type and a type without its own name both fall back to the same default name.
        assertEquals("凭证", SbpzHelper.getPznameByExecuteType("NOSUCH"));
        assertEquals("凭证", SbpzHelper.getPznameByExecuteType(ExecuteTypeEnums.ZLSB));
        assertEquals("4", SbpzHelper.getPztypeByTaskType("KKJT"));
        // Lower-case sbbfile gives 5, not the 1 produced above from the record's execute type.
        assertEquals("5", SbpzHelper.getPztypeByTaskType("sbbfile"));

        // With an empty declaration type, number 001 maps to seven template types; once a type is
        // given, the next case returns that type alone.
        assertEquals(7, SbpzHelper.getSbbTemplateType("", "001").size());
        // Category 008 maps to ccxws whether the declaration type is null or yhs.
        assertEquals(Collections.singletonList("ccxws"), SbpzHelper.getSbbTemplateType(null, "008"));
        assertEquals(Collections.singletonList("ccxws"), SbpzHelper.getSbbTemplateType("yhs", "008"));
        // qysdsjb with no category gives itself plus qysds_hdzs_jb.
        assertEquals(Arrays.asList("qysdsjb", "qysds_hdzs_jb"), SbpzHelper.getSbbTemplateType("qysdsjb", null));
        assertEquals(Collections.singletonList("zzsxgmnsr"), SbpzHelper.getSbbTemplateType("zzsxgmnsr", "001"));
        assertEquals("009", SbpzHelper.tcretTaxCodeToBasedataNumber("cztdsys"));
        // zzs has no category number, so the lookup returns null.
        assertNull(SbpzHelper.tcretTaxCodeToBasedataNumber("zzs"));
    }
}
