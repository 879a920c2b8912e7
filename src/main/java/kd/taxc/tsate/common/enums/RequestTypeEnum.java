/*
 * Supplier request types. Only DECLARE exists, and there is no lookup from a code.
 */
package kd.taxc.tsate.common.enums;

/**
 * 渠道请求类型（requesttype）
 */
public enum RequestTypeEnum {

    DECLARE("1");

    private final String code;

    RequestTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
