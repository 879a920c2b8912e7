/*
 * Checks the lookups of TctbTaxMainBusiness against seeded orgs: finding the tax subject by
 * taxpayer number or org id, reading its office details, grouping its other-fee rows by period and
 * by collect item, and choosing a triple agreement from its bank rows. The helpers add entry rows
 * to the stored tax subject row in place, so the lookups see them without another save.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

class TctbTaxMainBusinessTest extends StoreTestBase {

    /**
     * Scans the whole tctb_tax_main table; seedOrg saves exactly one row per org, so the first
     * match is that org's subject.
     */
    private static DynamicObject taxMainOf(long org) {
        for (DynamicObject row : DB.table("tctb_tax_main").values()) {
            if (row.getLong("orgid") == org) {
                return row;
            }
        }
        throw new IllegalStateException("no tax main of " + org);
    }

    /**
     * Each call saves a new tpo_zspm row, so two rows with the same fee name get distinct ids; the
     * expected sets merge them by name.
     */
    private static void qtsf(DynamicObject taxMain, String zspmName, String period, Long item) {
        DynamicObject row = taxMain.getDynamicObjectCollection("qtsfentity").addNew();
        row.set("collectrate", save("tpo_zspm", "name", zspmName).getLong("id"));
        row.set("taxperiod", period);
        row.set("collectitem", item);
    }

    /**
     * organ may be null, which makes a row that belongs to no office.
     */
    private static void bank(DynamicObject taxMain, boolean taxacct, String agreement, Long organ) {
        DynamicObject row = taxMain.getDynamicObjectCollection("entryentity").addNew();
        row.set("taxacct", taxacct);
        row.set("tripleaggrement", agreement);
        row.set("bankorggan", organ);
    }

    // A34
    @Test
    void looksUpTaxMainData() {
        long office = save("bastax_taxorgan", "parent", 0L, "number", "13301000000", "name", "杭州市税务局").getLong("id");
        long org = seedOrg("91330100D", office);
        DynamicObject taxMain = taxMainOf(org);
        qtsf(taxMain, "工会经费", "month", null);
        qtsf(taxMain, "地方水利建设基金", "season", null);
        // Only this row names a collect item, so getByCollectitem lists 文化事业建设费 with just 娱乐业; the
        // null-item row of the same fee adds nothing to that map.
        qtsf(taxMain, "文化事业建设费", "season", save("tpo_tysbsf_bizdef_entry", "projectname", "娱乐业").getLong("id"));
        qtsf(taxMain, "文化事业建设费", "season", null);

        assertEquals(office, TctbTaxMainBusiness.getByNsrsbh(Collections.singletonList("91330100D")).get(0).getLong("taxoffice.id"));
        assertEquals(org, TctbTaxMainBusiness.getByOrgId(org).getLong("orgid.id"));
        assertEquals(1, TctbTaxMainBusiness.getByOrgId(Collections.singletonList(org)).size());
        assertEquals(org, TctbTaxMainBusiness.getByNsrshb("91330100D").getLong("orgid.id"));
        // A blank taxpayer number gives null.
        assertNull(TctbTaxMainBusiness.getByNsrshb(" "));

        Map<String, Object> info = TctbTaxMainBusiness.getOrgInfo(Collections.singletonList(org), null, null).get(org);
        assertEquals("91330100D", info.get("nsrsbh"));
        assertEquals(office, info.get("taxofficeid"));
        assertEquals("13301000000", info.get("taxofficenumber"));

        Map<String, Set<String>> byPeriod = TctbTaxMainBusiness.getByCategory(Collections.singletonList("91330100D"));
        assertEquals(Collections.singleton("工会经费"), byPeriod.get("month"));
        assertEquals(new HashSet<>(Arrays.asList("地方水利建设基金", "文化事业建设费")), byPeriod.get("season"));
        // The year period appears as an empty set even with no rows, whereas an unknown taxpayer
        // number gives an empty map with no period keys at all.
        assertEquals(Collections.emptySet(), byPeriod.get("year"));
        assertEquals(Collections.singletonMap("文化事业建设费", Collections.singleton("娱乐业")),
                TctbTaxMainBusiness.getByCollectitem(Collections.singletonList("91330100D")));
        assertEquals(Collections.emptyMap(), TctbTaxMainBusiness.getByCategory(Collections.singletonList("other")));
    }

    @Test
    void tripleAgreementPrefersOrganThenUnassignedThenAny() {
        long org = seedOrg("91330100E", save("bastax_taxorgan", "parent", 0L).getLong("id"));
        DynamicObject taxMain = taxMainOf(org);
        // Row order and flags matter here: p belongs to office 5, q has no office, r belongs to
        // office 7, and s belongs to office 9 but is not a tax account.
        bank(taxMain, true, "p", 5L);
        bank(taxMain, true, "q", null);
        bank(taxMain, true, "r", 7L);
        bank(taxMain, false, "s", 9L);

        assertEquals("p", TctbTaxMainBusiness.getTripleAggrementInfo(org, 5L, 1));
        // With mode 1 only a tax-account row of the given office counts, and office 9's only row s
        // is not one, so the result is null.
        assertNull(TctbTaxMainBusiness.getTripleAggrementInfo(org, 9L, 1));
        // Mode 2 falls back to the row with no office, q; the overload without office and mode
        // gives the same answer.
        assertEquals("q", TctbTaxMainBusiness.getTripleAggrementInfo(org, 9L, 2));
        assertEquals("q", TctbTaxMainBusiness.getTripleAggrementInfo(org));
        // Removing index 1 drops q, so mode 2 has no fallback left, while mode 0 still returns a
        // tax-account row, here r.
        taxMain.getDynamicObjectCollection("entryentity").remove(1);
        assertNull(TctbTaxMainBusiness.getTripleAggrementInfo(org, 9L, 2));
        assertEquals("r", TctbTaxMainBusiness.getTripleAggrementInfo(org, 9L, 0));
    }
}
