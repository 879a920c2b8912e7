/*
 * Checks that the levy-item query returns, for each requested declaration id string, the set of
 * distinct zspm values found in totf_sjfzsf_dtb. While the store has no rows at all, it returns an
 * empty map.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TsateZspmAndZsxmBusinessTest extends StoreTestBase {

    @Test
    void levyItemsOfEveryAskedDeclarationOnceAnyRowExists() {
        assertTrue(TsateZspmAndZsxmBusiness.queryZspmsSbbTaxType(Arrays.asList("1", "2")).isEmpty());
        save("totf_sjfzsf_dtb", "sbbid", 1L, "zspm", "工会经费");
        save("totf_sjfzsf_dtb", "sbbid", 1L, "zspm", "工会经费");
        save("totf_sjfzsf_dtb", "sbbid", 1L, "zspm", "地方水利建设基金");
        save("totf_sjfzsf_dtb", "sbbid", 1L);

        Map<String, Set<String>> items = TsateZspmAndZsxmBusiness.queryZspmsSbbTaxType(Arrays.asList("1", "2"));

        // The duplicate collapses in the set and the row without zspm adds nothing, which leaves
        // two names. Id 2 has no rows yet still maps to an empty set.
        assertEquals(new HashSet<>(Arrays.asList("工会经费", "地方水利建设基金")), items.get("1"));
        assertEquals(Collections.emptySet(), items.get("2"));
    }
}
