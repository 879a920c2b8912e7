/*
 * Tests how TsateDeclareConfigBusiness finds an org's login config for a declaration's tax office,
 * by walking up to the top office, and how a config's account status is updated. All configs
 * belong to the fixed ORG id, so only the tsate_declare_config, bastax_taxorgan and
 * bd_admindivision rows seeded here affect the results.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TsateDeclareConfigBusinessTest extends StoreTestBase {

    private static final long ORG = 7003L;
    /** Zhejiang's top office, the one TaxOfficeAreaMapEnum gives for area 330000. */
    private static final long ZHEJIANG = 1010868748401298555L;

    /**
     * Saves first to get an id, then applies the pairs and updates, so the pairs may also override
     * org or enable.
     */
    private static long config(Object... nameValues) {
        DynamicObject config = save("tsate_declare_config", "org", ORG, "enable", "1");
        for (int i = 0; i < nameValues.length; i += 2) {
            config.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.update(config);
        return config.getLong("id");
    }

    private static Long found(long sbbTaxofficeId) {
        DynamicObject config = TsateDeclareConfigBusiness.getByDeclareTaxOfficeId(ORG, sbbTaxofficeId);
        return config == null ? null : config.getLong("id");
    }

    // A20
    @Test
    void findsLoginConfigByTopOffice() {
        long topA = seedTaxOffice(0L);
        long topB = seedTaxOffice(0L);
        // The Zhejiang office is saved under its fixed id so that the area mapping for 330000
        // resolves to a stored top office.
        save("bastax_taxorgan", "id", ZHEJIANG, "parent", 0L);
        long hangzhou = seedTaxOffice(ZHEJIANG);
        config("taxorgan", topB);
        // This disabled config under topA must be passed over in favour of cfgA.
        config("taxorgan", seedTaxOffice(topA), "enable", "0");
        long cfgA = config("taxorgan", seedTaxOffice(topA));
        long area = save("bd_admindivision", "number", "330000").getLong("id");
        // cfgZj names topB, but as a specific-subject config located in area 330000 it answers for
        // offices under ZHEJIANG, and getDeclareTopTaxOfficeId returns ZHEJIANG for it.
        long cfgZj = config("taxorgan", topB, "specificsubjectlogin", true, "taxofficelocation", area);

        assertEquals(cfgA, found(seedTaxOffice(topA)));
        assertEquals(cfgZj, found(hangzhou));
        // An office whose top office has no config gives null.
        assertNull(found(seedTaxOffice(seedTaxOffice(0L))));
        assertEquals(ZHEJIANG, TsateDeclareConfigBusiness.getDeclareTopTaxOfficeId(BusinessDataServiceHelper.loadSingle(cfgZj, "tsate_declare_config")).longValue());
    }

    @Test
    void skipsConfigsWithoutTopOffice() {
        long top = seedTaxOffice(0L);
        // A config with no taxorgan, and one pointing at an office that does not exist, are
        // skipped instead of making the lookup fail.
        config("specificsubjectlogin", true);
        config("taxorgan", 424242L);
        long cfg = config("taxorgan", top);
        assertEquals(cfg, found(seedTaxOffice(top)));
        // An office id that is not in the store also gives null.
        assertNull(found(515151L));
    }

    // A21
    @Test
    void accountStatusOnlyMovesForward() {
        long id = config("accountstatus", "2");
        // A move from 2 to 3 is applied; the later 1 and blank are ignored, so the stored status
        // never goes back or clears.
        TsateDeclareConfigBusiness.modifyTsateDeclareConfigAccountStatus(id, "3");
        TsateDeclareConfigBusiness.modifyTsateDeclareConfigAccountStatus(id, "1");
        TsateDeclareConfigBusiness.modifyTsateDeclareConfigAccountStatus(id, "");
        assertEquals("3", BusinessDataServiceHelper.loadSingle(id, "tsate_declare_config").getString("accountstatus"));

        long blank = config();
        // A config with no stored status accepts any numeric status, here 1.
        TsateDeclareConfigBusiness.modifyTsateDeclareConfigAccountStatus(blank, "1");
        assertEquals("1", BusinessDataServiceHelper.loadSingle(blank, "tsate_declare_config").getString("accountstatus"));

        // Statuses are compared as numbers, so a non-numeric status throws NumberFormatException,
        // and the stored value stays 3.
        assertThrows(NumberFormatException.class, () -> TsateDeclareConfigBusiness.modifyTsateDeclareConfigAccountStatus(id, "active"));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(id, "tsate_declare_config").getString("accountstatus"));
    }
}
