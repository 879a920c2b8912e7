/*
 * Tests how vouchers in tsate_sbpz_admin are linked to declarations through their multi-basedata
 * entry sbb, and how vouchers are found by period, name, declaration type and tax type. Fixtures
 * are built with the platform save helpers. Assignment, cancellation and release are checked by
 * reloading each voucher's sbb entry and by reading tsate_operate_log.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TsateSbpzBusinessTest extends StoreTestBase {

    private static final long ORG = 7006L;

    /**
     * Saves a tpo_declare_base row for ORG whose templatetype is an in-memory bd_templatetype
     * object using the same value as id and number, and returns the stored id.
     */
    private static long declaration(String billno, String templateType) {
        DynamicObject template = new DynamicObject(new DynamicObjectType("bd_templatetype"));
        template.set("id", templateType);
        template.set("number", templateType);
        return save("tpo_declare_base", "billno", billno, "org", ORG, "templatetype", template).getLong("id");
    }

    /**
     * Saves a voucher of the given pztype for ORG with one sbb entry per declaration id, in
     * argument order. With no ids the entry stays empty, as for PZ-2.
     */
    private static long voucher(String billno, String pztype, Long... sbbIds) {
        DynamicObject pz = BusinessDataServiceHelper.newDynamicObject("tsate_sbpz_admin");
        pz.set("billno", billno);
        pz.set("pztype", pztype);
        pz.set("org", ORG);
        for (Long id : sbbIds) {
            pz.getDynamicObjectCollection("sbb").addNew().set("fbasedataid", id);
        }
        return SaveServiceHelper.save(new DynamicObject[]{pz})[0].getLong("id");
    }

    /**
     * Reloads the voucher and reads fbasedataid.id from each sbb row, so the list follows the
     * stored entry order.
     */
    private static List<Long> sbbOf(long pzId) {
        return BusinessDataServiceHelper.loadSingle(pzId, "tsate_sbpz_admin").getDynamicObjectCollection("sbb")
                .stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    private static List<Long> ids(Collection<DynamicObject> rows) {
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    // A33
    @Test
    void assignsCancelsAndReleasesDeclarations() {
        // vat and cit differ only in template type, which is what decides whether a declaration
        // may stay on more than one voucher.
        long vat = declaration("SBB-1", "zzsybnsr");
        long cit = declaration("SBB-2", "qysdsjb");
        long held = voucher("PZ-1", "2", vat, cit);
        long otherType = voucher("PZ-3", "1", cit);
        long pz = voucher("PZ-2", "2");

        // Assigns both declarations to the empty voucher pz, which is of type 2 like held.
        TsateSbpzBusiness.zdSbb(BusinessDataServiceHelper.loadSingle(pz, "tsate_sbpz_admin"), Arrays.asList(
                BusinessDataServiceHelper.loadSingle(vat, "tpo_declare_base"), BusinessDataServiceHelper.loadSingle(cit, "tpo_declare_base")));
        assertEquals(Arrays.asList(vat, cit), sbbOf(pz));
        // a VAT return may serve several vouchers; the CIT return moves off the other voucher of the same type
        assertEquals(Collections.singletonList(vat), sbbOf(held));
        assertEquals(Collections.singletonList(cit), sbbOf(otherType));
        // Without a type, every voucher still listing the VAT declaration is returned, here held
        // before pz.
        assertEquals(Arrays.asList(held, pz), TsateSbpzBusiness.queryPzIdBySbbid(Collections.singletonList(vat)));
        // With type 2, only pz lists the CIT declaration, because it was taken off held and
        // otherType is excluded by its type 1.
        assertEquals(Collections.singletonList(pz), TsateSbpzBusiness.queryPzIdBySbbid(Collections.singletonList(cit), "2"));

        // Cancelling empties pz's entry. It logs a single line that joins all the released billnos
        // with commas, after the two per-declaration lines that the assignment wrote.
        TsateSbpzBusiness.unzdSbb(pz);
        assertTrue(sbbOf(pz).isEmpty());
        List<String> logs = QueryServiceHelper.query("tsate_operate_log", "opdescription", null)
                .stream().map(row -> row.getString("opdescription")).collect(Collectors.toList());
        assertEquals(Arrays.asList("PZ-2指定成功:SBB-1", "PZ-2指定成功:SBB-2", "PZ-2取消成功:SBB-1,SBB-2"), logs);

        // Release takes the CIT declaration off every voucher still holding it, here otherType,
        // and leaves held's VAT link in place.
        TsateSbpzBusiness.releaseZdSbb(Collections.singletonList(cit));
        assertTrue(sbbOf(otherType).isEmpty());
        assertEquals(Collections.singletonList(vat), sbbOf(held));
    }

    @Test
    void queryAdmitsBlankTypesOnlyForNullListEntries() {
        // vat has a real declaretype and taxtype, and blank has a single-space declaretype and
        // taxtype 0. The other two rows differ from them by declaretype or by period.
        long vat = save("tsate_sbpz_admin", "org", ORG, "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"),
                "name", "申报表文件", "declaretype", "zzsybnsr", "taxtype", 3000000001L, "datasource", "1").getLong("id");
        long blank = save("tsate_sbpz_admin", "org", ORG, "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"),
                "name", "申报表文件", "declaretype", " ", "taxtype", 0L, "datasource", "1").getLong("id");
        save("tsate_sbpz_admin", "org", ORG, "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"),
                "name", "申报表文件", "declaretype", "qysdsjb", "datasource", "1");
        save("tsate_sbpz_admin", "org", ORG, "skssqq", date("2024-04-01"), "skssqz", date("2024-06-30"),
                "name", "申报表文件", "declaretype", "zzsybnsr", "datasource", "1");

        // A null among the declaration types admits the row whose declaretype is blank, next to
        // the zzsybnsr match. The qysdsjb row and the row from the other period stay out.
        assertEquals(Arrays.asList(vat, blank), ids(TsateSbpzBusiness.getRecord(ORG, date("2024-01-01"), date("2024-03-31"), "1",
                Collections.singletonList("申报表文件"), Arrays.asList(null, "zzsybnsr"), null)));
        // With null for the fourth argument and for the name list, only blank matches, because a
        // list holding just null admits the blank declaretype and taxtype 0.
        assertEquals(Collections.singletonList(blank), ids(TsateSbpzBusiness.getRecord(ORG, date("2024-01-01"), date("2024-03-31"), null,
                null, Collections.singletonList(null), Collections.singletonList(null))));
        // A tax-type list on its own picks vat by 3000000001. blank's 0 and the unset tax type of
        // the other rows do not match.
        assertEquals(Collections.singletonList(vat), ids(TsateSbpzBusiness.getRecord(ORG, date("2024-01-01"), date("2024-03-31"), null,
                null, null, Collections.singletonList(3000000001L))));
    }
}
