/*
 * Checks two readers of tax-form rows. One groups totf_sjfzsf_dtb rows by sbbid. The other takes
 * the forms of totf_tysb_declare_main that match the given filters and groups their entryentity
 * rows by the form's org.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TsateTysbbBussniessTest extends StoreTestBase {

    @Test
    void levyRowsAreGroupedByDeclarationAndHistoryRowsByOrg() {
        save("totf_sjfzsf_dtb", "sbbid", 1L, "zspm", "工会经费");
        save("totf_sjfzsf_dtb", "sbbid", 1L, "zspm", "工会筹备金");
        save("totf_sjfzsf_dtb", "sbbid", 2L, "zspm", "城镇垃圾处理费");
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("totf_tysb_declare_main");
        form.set("org", 7L);
        form.set("type", "qtsf_fsstysbb");
        for (String zspm : new String[]{"城镇垃圾处理费", "地方水利建设基金"}) {
            form.getDynamicObjectCollection("entryentity").addNew().set("zspm", zspm);
        }
        SaveServiceHelper.save(new DynamicObject[]{form});

        // Id 3 has no rows and gets no key, so the map holds only ids that have data, which the
        // size check below confirms.
        Map<Long, List<DynamicObject>> bySbb = TsateTysbbBussniess.getTysbbInfoBySbbIds(Arrays.asList(1L, 2L, 3L));
        assertEquals(2, bySbb.get(1L).size());
        assertEquals("城镇垃圾处理费", bySbb.get(2L).get(0).getString("zspm"));
        assertEquals(2, bySbb.size());

        // The filters are passed in as given. The matching form's entry rows are listed under org
        // 7 in entry order, so index 1 is the second zspm that was saved.
        Map<Long, List<DynamicObject>> byOrg = TsateTysbbBussniess.getTysbbInfoByFilters(
                new QFilter[]{new QFilter("org", "in", Arrays.asList(7L)), new QFilter("type", "=", "qtsf_fsstysbb")});
        assertEquals(2, byOrg.get(7L).size());
        assertEquals("地方水利建设基金", byOrg.get(7L).get(1).getString("zspm"));
    }
}
