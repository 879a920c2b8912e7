/*
 * Evaluates one CalCommand against the shared Context, gated by a Condition. The result is written
 * back into the same pool under resultKey, so later commands and fetches can read it by key.
 */
package kd.taxc.tsate.business.datafetch;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.tsate.business.datafetch.params.CalCommand;

/**
 * 计算：条件满足时用数据池的值计算，结果写回数据池
 */
public class Calculate {

    private Context context;

    private Condition condition;

    public Calculate(Context context, Condition condition) {
        this.context = context;
        this.condition = condition;
    }

    /**
     * 操作数为数据池的key时取池中的值，否则按数字文本处理
     */
    public void excute(CalCommand command) {
        // When the Condition rejects the command's condition, nothing is computed and the pool is
        // unchanged.
        if (!condition.check(command.getCondition())) {
            return;
        }
        BigDecimal left = toNumber(command.getLeft());
        BigDecimal right = toNumber(command.getRight());
        BigDecimal result;
        String operator = command.getOperator();
        if ("+".equals(operator)) {
            result = left.add(right);
        } else if ("-".equals(operator)) {
            result = left.subtract(right);
        } else if ("*".equals(operator)) {
            result = left.multiply(right);
        } else if ("/".equals(operator)) {
            // DECIMAL128 (34 significant digits) lets non-terminating quotients round instead of
            // throwing, for example 1 / 3 gives 0.3333… to 34 digits. Division by zero still
            // throws.
            result = left.divide(right, MathContext.DECIMAL128);
        } else {
            // Any operator other than the four symbols throws KDBizException, with the operator
            // included in the message.
            throw new KDBizException(ResManager.loadKDString("计算符号不符合规则，只能属于+-*/：%s。", "Calculate_6", "taxc-tsate-business", operator));
        }
        context.putData(command.getResultKey(), result);
    }

    private BigDecimal toNumber(String operand) {
        Object value = context.getData(operand);
        // The pool is checked before the operand is read as text. For example, "a" with a = 5 in
        // the pool gives 5, and "100" with no such key gives 100. A key that is neither in the
        // pool nor numeric makes BigDecimal throw NumberFormatException.
        return new BigDecimal(value == null ? operand : value.toString());
    }
}
