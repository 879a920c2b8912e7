// Stands in for the ERP platform's bill-number service: a running counter per entity,
// numbers like "TSATE_DECLARE_RECORD-000001".
package kd.bos.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleService implements ICodeRuleService {

    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

    /**
     * Ignores obj and org, unlike the platform, which applies the entity's code rule.
     */
    public String getNumber(String entity, DynamicObject obj, String org) {
        return format(entity, counter(entity).incrementAndGet());
    }

    private AtomicLong counter(String entity) {
        return counters.computeIfAbsent(entity, k -> new AtomicLong());
    }

    private static String format(String entity, long n) {
        return String.format("%s-%06d", entity.toUpperCase(), n);
    }
}
