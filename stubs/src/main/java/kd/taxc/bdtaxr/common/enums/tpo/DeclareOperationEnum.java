// Stand-in for the sister app's declare-main operation enum.
package kd.taxc.bdtaxr.common.enums.tpo;

public enum DeclareOperationEnum {

    DIRECTDECLARE("directdeclare"),
    DIRECTPAY("directpay");

    private final String code;

    DeclareOperationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
