/*
 * Describes one calculation for Calculate: resultKey = left operator right. The operands and
 * operator are fixed at construction, while the optional pool condition is set afterwards. When
 * the condition is null, the calculation always runs.
 */
package kd.taxc.tsate.business.datafetch.params;

import kd.bos.orm.query.QFilter;

/**
 * 计算指令：resultKey = left operator right，操作数为数据池key或数字
 */
public class CalCommand {

    private String resultKey;

    private String left;

    private String operator;

    private String right;

    /**
     * 数据池条件，为null时直接计算
     */
    private QFilter condition;

    public CalCommand(String resultKey, String left, String operator, String right) {
        this.resultKey = resultKey;
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public String getResultKey() {
        return resultKey;
    }

    public String getLeft() {
        return left;
    }

    public String getOperator() {
        return operator;
    }

    public String getRight() {
        return right;
    }

    public QFilter getCondition() {
        return condition;
    }

    public void setCondition(QFilter condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Formats the command for logs, for example "total = a + 10 when type = 1". Only the
        // filter's own property, operator and value are printed.
        StringBuilder sb = new StringBuilder();
        sb.append(resultKey).append(" = ").append(left).append(' ').append(operator).append(' ').append(right);
        if (condition != null) {
            sb.append(" when ").append(condition.getProperty()).append(' ').append(condition.getCP()).append(' ').append(condition.getValue());
        }
        return sb.toString();
    }
}
