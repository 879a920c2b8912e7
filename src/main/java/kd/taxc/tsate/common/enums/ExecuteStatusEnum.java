/*
 * Task execution states stored as the codes "1" to "3".
 */
package kd.taxc.tsate.common.enums;

/**
 * 任务执行状态（executestatus）
 */
public enum ExecuteStatusEnum {

    PROCESSING("1"),
    SUCCESS("2"),
    FAIL("3");

    private final String code;

    ExecuteStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
