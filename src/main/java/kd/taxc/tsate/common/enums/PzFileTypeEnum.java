/*
 * Electronic voucher types stored as codes "1" to "5", with lookup by code.
 */
package kd.taxc.tsate.common.enums;

/**
 * 电子凭证类型（tsate_sbpz_admin.pztype）
 */
public enum PzFileTypeEnum {

    SBBFILE("1"),
    WSZM("2"),
    SBJL("3"),
    KKJL("4"),
    QT("5");

    private final String code;

    PzFileTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static PzFileTypeEnum valueOfCode(String code) {
        for (PzFileTypeEnum item : values()) {
            // Returns null for an unknown code or for null.
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
