/*
 * Checks the sign-info queries keyed by sbbid. The multi-id query orders rows by modifytime newest
 * first, the single-id query returns every row for its id, and delete removes only the rows of the
 * given sbbid.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class TsateSignInfoBusinessTest extends StoreTestBase {

    private static List<Long> ids(DynamicObject[] rows) {
        return Stream.of(rows).map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    // A36
    @Test
    void queriesAndDeletesSignInfo() {
        long older = save("tsate_sign_info", "sbbid", "55", "modifytime", date("2024-04-01")).getLong("id");
        long newer = save("tsate_sign_info", "sbbid", "55", "modifytime", date("2024-04-15")).getLong("id");
        long other = save("tsate_sign_info", "sbbid", "56", "modifytime", date("2024-04-20")).getLong("id");

        assertEquals(Arrays.asList(newer, older), ids(TsateSignInfoBusiness.queryBySbbidsDescModifytime(Collections.singletonList("55"))));
        // Ordering runs across both ids rather than grouping by sbbid, so other, which has the
        // latest modifytime, comes before the two rows of 55.
        assertEquals(Arrays.asList(other, newer, older), ids(TsateSignInfoBusiness.queryBySbbidsDescModifytime(Arrays.asList("55", "56"))));
        assertEquals(2, TsateSignInfoBusiness.queryBySbbid("55").length);

        // Deletion is limited to sbbid 55, so the row for 56 survives and is still returned.
        TsateSignInfoBusiness.deleteBySbbid("55");
        assertEquals(0, TsateSignInfoBusiness.queryBySbbid("55").length);
        assertEquals(Collections.singletonList(other), ids(TsateSignInfoBusiness.queryBySbbid("56")));
    }
}
