/*
 * Checks the company info lookups: authorization codes by taxpayer number and supplier, single and
 * batched, and QXY area codes from enabled area settings. It also checks taxpayer name and social
 * code resolved for each declare config through its org's tax org.
 */
package kd.taxc.tsate.business.company;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.common.constant.SupplierEnum;

class TsateCompanyInfoBusinessTest extends StoreTestBase {

    // A25
    @Test
    void looksUpRegistrationAndAreaCode() {
        DynamicObject company = TsateCompanyInfoBusiness.newCompanyInfo();
        company.set("nsrsbh", "91330000MA0001");
        company.set("declarechannel", SupplierEnum.QXY.getId());
        company.set("authorizationcode", "QY-1");
        TsateCompanyInfoBusiness.savaCompanyInfo(company);

        assertEquals("QY-1", TsateCompanyInfoBusiness.getQyId("91330000MA0001", SupplierEnum.QXY));
        // A supplier with no saved company info gives an empty string, not null.
        assertEquals("", TsateCompanyInfoBusiness.getQyId("91330000MA0001", SupplierEnum.YZF));
        // A null supplier finds nothing, even though the same number is found with QXY at the end
        // of the test.
        assertFalse(TsateCompanyInfoBusiness.hasCompanyInfo("91330000MA0001", null));
        // Numbers without company info are left out of the map instead of mapped to empty strings.
        Map<String, String> qyIds = TsateCompanyInfoBusiness.getQyIdMap(Arrays.asList("91330000MA0001", "other"), SupplierEnum.QXY);
        assertEquals(Collections.singletonMap("91330000MA0001", "QY-1"), qyIds);

        save("tsate_areainfo_setting", "baseareanumber", "330100", "qxynumber", "zj-hz", "enable", "1");
        // This setting is disabled (enable "0"), so its code resolves to an empty string.
        save("tsate_areainfo_setting", "baseareanumber", "330200", "qxynumber", "zj-nb", "enable", "0");
        assertEquals("zj-hz", TsateCompanyInfoBusiness.getQxyAreaCode("330100"));
        assertEquals("", TsateCompanyInfoBusiness.getQxyAreaCode("330200"));

        // Tax org 7104 belongs to org 7004; org 7005 of the second config has no tax org.
        save("bastax_taxorg", "id", 7104L, "org", 7004L, "taxpayer", "杭州某公司", "unifiedsocialcode", "91330000MA0001");
        DynamicObject config = save("tsate_declare_config", "org", 7004L);
        DynamicObject noTaxOrg = save("tsate_declare_config", "org", 7005L);
        Map<Long, String[]> info = TsateCompanyInfoBusiness.getNsrInfo(Arrays.asList(
                BusinessDataServiceHelper.loadSingle(config.getPkValue(), "tsate_declare_config"),
                BusinessDataServiceHelper.loadSingle(noTaxOrg.getPkValue(), "tsate_declare_config")));
        assertArrayEquals(new String[]{"杭州某公司", "91330000MA0001"}, info.get(config.getLong("id")));
        // A config without a tax org still gets an entry under its id, holding two empty strings.
        assertArrayEquals(new String[]{"", ""}, info.get(noTaxOrg.getLong("id")));
        assertTrue(TsateCompanyInfoBusiness.hasCompanyInfo("91330000MA0001", SupplierEnum.QXY));
    }
}
