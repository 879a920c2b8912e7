/*
 * Holds the results of a checklist comparison; each constant carries the compareresult value
 * stored as a string.
 */
package kd.taxc.tsate.business.checklist;

/**
 * 申报清册比对结果（compareresult 下拉值）
 */
public enum CompareResultEnum {
    NO_DIFF("0"),
    DIFF("1"),
    NONE_COMPARE_DATA("2");

    private final String code;

    CompareResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
