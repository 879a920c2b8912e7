/*
 * Checks the levy-detail query, which is keyed by declaration id. While totf_sjfzsf_dtb is empty,
 * it and an empty id list both give an empty map. Once one row exists, every requested id gets an
 * entry, and an id without rows maps to an empty list.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TsateQtsfBussinessTest extends StoreTestBase {

    @Test
    void levyRowsAreListedForEveryAskedDeclarationOnceAnyRowExists() {
        assertTrue(TsateQtsfBussiness.queryQtsfSbbTaxInfo(Arrays.asList(1L, 2L)).isEmpty());
        save("totf_sjfzsf_dtb", "sbbid", 1L, "zsxm", "工会经费", "zspm", "工会经费", "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));

        Map<String, List<Map<String, String>>> info = TsateQtsfBussiness.queryQtsfSbbTaxInfo(Arrays.asList(1L, 2L));

        assertEquals(1, info.get("1").size());
        assertEquals("工会经费", info.get("1").get(0).get("zspm"));
        // The saved enddate comes back under the key skssqz, as a yyyy-MM-dd string.
        assertEquals("2024-03-31", info.get("1").get(0).get("skssqz"));
        assertEquals(Collections.emptyList(), info.get("2"));
        assertTrue(TsateQtsfBussiness.queryQtsfSbbTaxInfo(Collections.emptyList()).isEmpty());
    }
}
