/*
 * Maps known short alias names of tax categories to their full standard names, so that different
 * spellings can be normalised before comparing names.
 */
package kd.taxc.tsate.common.enums.taxtype;

/**
 * 税种名称的别名与规范名称
 */
public enum ErroTaxCategoryEnum {

    HBS("环保税", "环境保护税"),
    CZTDSYS("土地使用税", "城镇土地使用税");

    private final String erroName;

    private final String correctName;

    ErroTaxCategoryEnum(String erroName, String correctName) {
        this.erroName = erroName;
        this.correctName = correctName;
    }

    /**
     * 别名换成规范名称，其他名称原样返回
     */
    public static String getCorrectNameTaxName(String name) {
        // A null or unknown name falls through and comes back unchanged; for example 土地使用税 becomes
        // 城镇土地使用税, while 印花税 is returned as is.
        for (ErroTaxCategoryEnum item : values()) {
            if (item.erroName.equals(name)) {
                return item.correctName;
            }
        }
        return name;
    }
}
