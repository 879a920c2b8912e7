/*
 * Holds the checklist declaration states, each constant carrying its stored sbzt code as a string.
 */
package kd.taxc.tsate.business.checklist;

/**
 * 申报清册的申报状态（sbzt 下拉值）
 */
public enum SbztEnum {
    NONEDECLARE("0"),
    DECLARED("1");

    private final String code;

    SbztEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 未知编码返回null
     */
    public static SbztEnum valueOfCode(String code) {
        for (SbztEnum item : values()) {
            // A null code matches no constant, so it returns null.
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
