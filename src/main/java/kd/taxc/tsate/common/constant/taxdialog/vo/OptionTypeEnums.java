/*
 * Option kinds for dialog fields, each holding the lowercase type text.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo;

/**
 * 弹窗字段的选项类型，取字段key中第一个"_"之前的部分
 */
public enum OptionTypeEnums {

    RADIO("radio"),
    CHECKBOX("checkbox"),
    INPUT("input");

    private final String optionType;

    OptionTypeEnums(String optionType) {
        this.optionType = optionType;
    }

    public String getOptionType() {
        return optionType;
    }

    public static OptionTypeEnums getByOptionTyp(String optionType) {
        for (OptionTypeEnums item : values()) {
            // The match is exact and case-sensitive, so "Radio" returns null, as does null or any
            // unlisted text.
            if (item.optionType.equals(optionType)) {
                return item;
            }
        }
        return null;
    }
}
