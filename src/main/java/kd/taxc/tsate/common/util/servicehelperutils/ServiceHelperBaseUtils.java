/*
 * Checks the outcome of service calls returned as TaxResult. It offers a boolean test, an
 * error-level log line, and three ways of turning an unsuccessful result into a KDBizException;
 * the three differ only in which message the exception carries.
 */
package kd.taxc.tsate.common.util.servicehelperutils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 服务调用结果（TaxResult）的校验
 */
public class ServiceHelperBaseUtils {

    private static final Log LOGGER = LogFactory.getLog(ServiceHelperBaseUtils.class);

    /**
     * A null result counts as failure, so callers need no separate null check before reading
     * success.
     */
    public static boolean checkTaxResult(TaxResult<?> result) {
        return result != null && result.isSuccess();
    }

    public static void logTaxResultInfo(TaxResult<?> result, String method) {
        if (result == null) {
            LOGGER.error(String.format("%s: result is null", method));
            return;
        }
        LOGGER.error(String.format("%s: success=%s, code=%s, message=%s", method, result.isSuccess(), result.getCode(), result.getMessage()));
    }

    public static void checkTaxResultAndThrowEx(TaxResult<?> result) {
        if (!checkTaxResult(result)) {
            // A null result gets a fixed localized message; otherwise the result's own message
            // becomes the exception text.
            throw new KDBizException(result == null ? ResManager.loadKDString("服务调用无返回结果。", "ServiceHelperBaseUtils_0", "taxc-tsate-common") : result.getMessage());
        }
    }

    public static void checkTaxResultAndThrowEx(TaxResult<?> result, String msg) {
        if (!checkTaxResult(result)) {
            throw new KDBizException(msg);
        }
    }

    /**
     * 结果码与期望码不同时抛出
     */
    public static void checkTaxResultAndThrowEx(TaxResult<?> result, String code, String msg) {
        // Compares codes rather than the success flag, so a successful result whose code differs
        // from the expected one still throws, and a null expected code always throws.
        if (result == null || code == null || !code.equals(result.getCode())) {
            throw new KDBizException(msg);
        }
    }
}
