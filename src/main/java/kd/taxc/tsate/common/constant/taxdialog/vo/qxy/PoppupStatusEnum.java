/*
 * Status codes "0" to "3" for popup data. valueOfCode maps a stored code back to its constant.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo.qxy;

/**
 * 弹窗数据状态（tsate_pupupdata_declare.pupupstatus）
 */
public enum PoppupStatusEnum {

    INIT("0"),
    SELECTED("1"),
    USED("2"),
    VOID("3");

    private final String code;

    PoppupStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static PoppupStatusEnum valueOfCode(String code) {
        for (PoppupStatusEnum item : values()) {
            // Any code outside "0" to "3", or null, returns null.
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
