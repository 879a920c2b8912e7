/*
 * Declaration status codes, each stored as the lowercase form of its constant name.
 */
package kd.taxc.tsate.common.enums;

/**
 * 申报表申报状态（declarestatus）
 */
public enum DeclareStatusEnum {

    EDITING("editing"),
    SUBMITTED("submitted"),
    DECLARED("declared"),
    DECLAREFAILED("declarefailed");

    private final String code;

    DeclareStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static DeclareStatusEnum valueOfCode(String code) {
        for (DeclareStatusEnum item : values()) {
            // Exact match, so "Declared" returns null.
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
