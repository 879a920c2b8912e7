/*
 * Checks which declared returns a voucher can be linked to and when a voucher links on its own.
 * Vouchers for org 7007 cover the first quarter of 2024 and have a pztype, a new tax category and
 * optional sbb links. Each CCXWS return spans the year and has a tcret_query_report whose entry
 * rows give a period per tax. zdSbbIds must choose declared returns with a row for the voucher's
 * tax over the voucher's period, and the F7 filter must leave out returns the voucher already
 * links.
 */
package kd.taxc.tsate.business.sbpz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.StoreTestBase;

class SbpzZdConfigHelperTest extends StoreTestBase {

    private static final long ORG = 7007L;

    /**
     * Built in memory with id and number both set to the code; it is stored only inside the return
     * that holds it.
     */
    private static DynamicObject template(String code) {
        DynamicObject template = new DynamicObject(new DynamicObjectType("bd_templatetype"));
        template.set("id", code);
        template.set("number", code);
        return template;
    }

    private static DynamicObject voucher(String pztype, String taxNumber, Long... sbbIds) {
        DynamicObject pz = BusinessDataServiceHelper.newDynamicObject("tsate_sbpz_admin");
        pz.set("org", ORG);
        pz.set("pztype", pztype);
        // Each voucher saves a new category row with the given number, so no two vouchers share a
        // category id.
        pz.set("taxtype", save("bd_taxcategory", "number", taxNumber).getLong("id"));
        pz.set("skssqq", date("2024-01-01"));
        pz.set("skssqz", date("2024-03-31"));
        for (Long id : sbbIds) {
            pz.getDynamicObjectCollection("sbb").addNew().set("fbasedataid", id);
        }
        // The voucher is saved and loaded again, so its sbb links are read as stored.
        return BusinessDataServiceHelper.loadSingle(SaveServiceHelper.save(new DynamicObject[]{pz})[0].getPkValue(), "tsate_sbpz_admin");
    }

    /** A declared CCXWS return over the year with one tcret_query_report row per tax period. */
    private static long ccxws(String status, Object... taxFromTo) {
        DynamicObject sbb = save("tpo_declare_base", "org", ORG, "templatetype", template("ccxws"), "declarestatus", status,
                "skssqq", date("2024-01-01"), "skssqz", date("2024-12-31"));
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("tcret_query_report");
        // The report takes the return's id, which ties its period rows to that return.
        report.set("id", sbb.getLong("id"));
        for (int i = 0; i < taxFromTo.length; i += 3) {
            DynamicObject row = report.getDynamicObjectCollection("entryentity").addNew();
            row.set("taxtype", taxFromTo[i]);
            row.set("startdate", (Date) taxFromTo[i + 1]);
            row.set("enddate", (Date) taxFromTo[i + 2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
        return sbb.getLong("id");
    }

    // B18
    @Test
    void findsReturnsAVoucherCanBeLinkedTo() {
        // Only this return qualifies. The next one has yhs for the second quarter only, the third
        // has fcs, and the last is still editing.
        long match = ccxws("declared", "yhs", date("2024-01-01"), date("2024-03-31"), "yhs", date("2024-04-01"), date("2024-06-30"));
        ccxws("declared", "yhs", date("2024-04-01"), date("2024-06-30"));
        ccxws("declared", "fcs", date("2024-01-01"), date("2024-03-31"));
        ccxws("editing", "yhs", date("2024-01-01"), date("2024-03-31"));
        DynamicObject pz = voucher("2", "008");

        assertEquals(Collections.singletonList(match), SbpzZdConfigHelper.zdSbbIds(pz));
        assertEquals(Collections.singletonList(match), SbpzZdConfigHelper.zdSbbF7Qfilter(pz).getValue());
        // Once the voucher links match, the filter offers nothing.
        assertEquals(Collections.emptyList(), SbpzZdConfigHelper.zdSbbF7Qfilter(voucher("2", "008", match)).getValue());
        assertTrue(SbpzZdConfigHelper.zdSbbZjMode(pz, BusinessDataServiceHelper.loadSingle(match, "tpo_declare_base")));
    }

    @Test
    void autoLinkDependsOnTypeTaxAndLinks() {
        long sbb = ccxws("declared", "yhs", date("2024-01-01"), date("2024-03-31"));
        // Outcomes: type 2 with a link gives true, type 1 with a link false, type 1 with no link
        // true, and type 3 false.
        assertTrue(SbpzZdConfigHelper.zdCheck(voucher("2", "007", sbb)));
        assertFalse(SbpzZdConfigHelper.zdCheck(voucher("1", "007", sbb)));
        assertTrue(SbpzZdConfigHelper.zdCheck(voucher("1", "007")));
        assertFalse(SbpzZdConfigHelper.zdCheck(voucher("3", "008")));

        DynamicObject single = BusinessDataServiceHelper.loadSingle(sbb, "tpo_declare_base");
        // On the one-quarter return, type 2 with 008 gives false, type 1 with 007 false and type 2
        // with 007 true. Contrast the true result for type 2 with 008 on the two-quarter return
        // above.
        assertFalse(SbpzZdConfigHelper.zdSbbZjMode(voucher("2", "008"), single));
        assertFalse(SbpzZdConfigHelper.zdSbbZjMode(voucher("1", "007"), single));
        assertTrue(SbpzZdConfigHelper.zdSbbZjMode(voucher("2", "007"), single));
    }
}
