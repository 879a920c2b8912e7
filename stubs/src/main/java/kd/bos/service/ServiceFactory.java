// Stands in for the ERP platform's service factory: the host services this stand-in offers, by interface.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.CodeRuleService;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.exception.KDBizException;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ICodeRuleService.class, new CodeRuleService());
    }

    public static Object getService(Class<?> c) {
        Object service = SERVICES.get(c);
        if (service == null) {
            throw new KDBizException("no service for " + c.getName());
        }
        return service;
    }
}
