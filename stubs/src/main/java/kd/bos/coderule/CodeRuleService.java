// Stands in for the ERP platform's bill-number service: a running counter per entity,
// numbers like "TSATE_DECLARE_RECORD-000001". The number taken for an object is the one read for it.
package kd.bos.coderule;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleService implements ICodeRuleService {

    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

    private final Map<DynamicObject, String> taken = Collections.synchronizedMap(new WeakHashMap<>());

    public String getNumber(String entity, DynamicObject obj, String org) {
        String number = format(entity, counter(entity).incrementAndGet());
        if (obj != null) {
            taken.put(obj, number);
        }
        return number;
    }

    public String readNumber(String entity, DynamicObject obj, String org) {
        String number = obj == null ? null : taken.get(obj);
        return number != null ? number : format(entity, counter(entity).get() + 1);
    }

    private AtomicLong counter(String entity) {
        return counters.computeIfAbsent(entity, k -> new AtomicLong());
    }

    private static String format(String entity, long n) {
        return String.format("%s-%06d", entity.toUpperCase(), n);
    }
}
