/*
 * Checks that rows of totf_whsyjsf_dtb come back as maps grouped by sbbid and limited to the
 * requested ids. There is no key for an id without rows, and the map is empty while the store is
 * empty.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TsateWhsyjsfBussinessTest extends StoreTestBase {

    @Test
    void culturalFeeRowsAreGroupedByDeclaration() {
        assertTrue(TsateWhsyjsfBussiness.getWhsyjsfsbbInfoBySbbIds(Arrays.asList(1L)).isEmpty());
        save("totf_whsyjsf_dtb", "sbbid", 1L, "ewblxh", "1", "isshow", true);
        save("totf_whsyjsf_dtb", "sbbid", 1L, "ewblxh", "3", "isshow", false);
        save("totf_whsyjsf_dtb", "sbbid", 2L, "ewblxh", "1", "isshow", true);

        Map<Long, List<Map<String, Object>>> rows = TsateWhsyjsfBussiness.getWhsyjsfsbbInfoBySbbIds(Arrays.asList(1L, 3L));

        // Both rows of sbbid 1 come back whatever their isshow flag. Id 2 was not asked for, and
        // id 3 has no rows.
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(1L).size());
    }
}
