// Stand-in for the sister app's declaration-template enum (declare type = template type code).
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {

    ZZSYBNSR("zzsybnsr"),
    ZZSXGMNSR("zzsxgmnsr"),
    QYSDSJB("qysdsjb"),
    CCXWS("ccxws");

    private final String declareType;

    TemplateEnum(String declareType) {
        this.declareType = declareType;
    }

    public String getDeclareType() {
        return declareType;
    }
}
