/*
 * Checks Fetcher's context pool. initContext seeds pool values, fetch runs a query and stores the
 * rows under the param's data key, and cal combines pool values with an operator when its
 * condition holds. condition evaluates a QFilter against the pool values, not against stored rows.
 */
package kd.taxc.tsate.business.datafetch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.business.datafetch.params.CalCommand;
import kd.taxc.tsate.business.datafetch.params.FetchParam;

class FetcherTest extends StoreTestBase {

    // A39
    @Test
    void fetchesTestsAndCalculatesInMemory() {
        // Declarations of two orgs; only org 100's row should be fetched.
        save("tsate_declare_query_list", "org", 100L, "type", "zzsybnsr", "bqybtse", new BigDecimal("120"));
        save("tsate_declare_query_list", "org", 200L, "type", "zzsybnsr", "bqybtse", new BigDecimal("80"));
        Fetcher fetcher = new Fetcher();
        Map<String, Object> init = new HashMap<>();
        init.put("org", 100L);
        init.put("types", Arrays.asList("zzsybnsr", "qysdsjb"));
        fetcher.initContext(init);

        FetchParam param = new FetchParam();
        param.setCondition(new QFilter("org", "=", 100L));
        param.setDataKey("declares");
        param.setMetaName("tsate_declare_query_list");
        // The alias in "bqybtse as tax" becomes the key of that value in each fetched row map.
        param.setFilds(Arrays.asList("type", "bqybtse as tax"));
        param.setFilters(Collections.singletonList(new QFilter("org", "=", 100L)));
        fetcher.fetch(param);
        List<Map<String, Object>> declares = (List<Map<String, Object>>) fetcher.getContext().getData("declares");
        assertEquals(1, declares.size());
        // cal reads its operands from the pool, so the fetched amount is first put there under
        // "tax".
        fetcher.getContext().putData("tax", declares.get(0).get("tax"));
        // total = tax + 5, here 120 + 5 = 125.
        CalCommand command = new CalCommand("total", "tax", "+", "5");
        // "declares" exists in the pool after the fetch, so the command runs.
        command.setCondition(new QFilter("declares", "exists", null));
        fetcher.cal(command);
        // compareTo ignores BigDecimal scale, which equals would not.
        assertEquals(0, new BigDecimal("125").compareTo((BigDecimal) fetcher.getContext().getData("total")));

        // every "in" value must be in the pool; nested filters fold left to right
        assertTrue(fetcher.condition(new QFilter("types", "in", Arrays.asList("qysdsjb")).and("missing", "not exists", null)));
        // xfs is not among the pool's types, so this "in" is false.
        assertFalse(fetcher.condition(new QFilter("types", "in", Arrays.asList("qysdsjb", "xfs"))));
        // The false "in" is outweighed by the or on org, which equals 100 in the pool.
        assertTrue(fetcher.condition(new QFilter("types", "in", Arrays.asList("xfs")).or("org", "=", 100L)));
        // An "in" against a pool value that is not a Collection (org holds a Long) throws instead
        // of returning false.
        KDBizException e = assertThrows(KDBizException.class, () -> fetcher.condition(new QFilter("org", "in", Arrays.asList(100L))));
        assertEquals("数据池查询参数格式不正确，期望Collection，key:org。", e.getMessage());
    }
}
