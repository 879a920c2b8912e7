/*
 * Checks that adding a QXY account twice with the same aggregate id, phone and account id reuses
 * the stored account and merges its product bindings. It also checks that account ids are found
 * again with the aggregate id, org id and flag they were added with.
 */
package kd.taxc.tsate.business.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.StoreTestBase;

class TsateQxyAccountBusinessTest extends StoreTestBase {

    /**
     * Reloads the stored account and maps each bound product code to its bind status.
     */
    private static Map<String, String> bindings(DynamicObject account) {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject row : DB.table("tsate_qxy_account").get(account.getLong("id")).getDynamicObjectCollection("entryentity")) {
            map.put(row.getString("bindproduct"), row.getString("bindstatus"));
        }
        return map;
    }

    // A26
    @Test
    void keepsAccountAndBoundProducts() {
        DynamicObject account = TsateQxyAccountBusiness.addAccountAndProduct("agg-1", "13800000000", "acc-1", "501", true,
                new ArrayList<>(Arrays.asList("P1", "P2")));
        // P2 is unbound on the object; update stores that before the account is added again.
        TsateQxyAccountBusiness.modifyProductUnbind(account, Arrays.asList("P2"));
        SaveServiceHelper.update(account);

        List<String> codes = new ArrayList<>(Arrays.asList("P2", "P3"));
        // Same keys return the same account, and codes is changed in place to hold only the
        // product that was new, P3.
        DynamicObject again = TsateQxyAccountBusiness.addAccountAndProduct("agg-1", "13800000000", "acc-1", null, null, codes);
        assertEquals(account.getLong("id"), again.getLong("id"));
        assertEquals(Arrays.asList("P3"), codes);
        Map<String, String> expected = new HashMap<>();
        expected.put("P1", "1");
        expected.put("P2", "1");
        expected.put("P3", "1");
        // After the second add, P2 is bound again with status "1", next to P1 and the new P3.
        assertEquals(expected, bindings(account));

        // A second account under the same aggregate id, told apart by phone and account id, with
        // no org id and a false flag.
        TsateQxyAccountBusiness.addAccountAndProduct("agg-1", "13900000000", "acc-2", null, false, null);
        assertEquals("acc-1", TsateQxyAccountBusiness.getAccountId("agg-1", 501L, true));
        assertEquals("acc-2", TsateQxyAccountBusiness.getAccountId("agg-1", null, false));
        // A different org id or an empty aggregate id finds no account and returns null.
        assertNull(TsateQxyAccountBusiness.getAccountId("agg-1", 502L, true));
        assertNull(TsateQxyAccountBusiness.getAccountId("", 501L, true));
    }
}
