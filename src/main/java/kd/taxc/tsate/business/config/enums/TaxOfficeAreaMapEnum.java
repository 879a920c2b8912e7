/*
 * Maps each listed region to a tax-office id string, a numeric area code string and a lowercase
 * pinyin area name, and supports lookup by area code or by tax-office id. Both lookups scan the
 * constants in declaration order and return null when nothing matches.
 */
package kd.taxc.tsate.business.config.enums;

import java.util.Arrays;

public enum TaxOfficeAreaMapEnum {
    LIAONING("1010868748401298482","210000","liaoning"),
    DALIAN("1130334442531851264","210200","dalian"),
    SHENZHEN("1130336972275976192","440300","shenzhen"),
    QINGDAO("1130337271422126080","370200","qingdao"),
    NINGBO("1130337473839238144","330200","ningbo"),
    XIAMEN("1130337642097937408","350200","xiamen"),
    JILIN("1010868748401298498","220000","jilin"),
    HEILONGJIANG("1010868748401298510","230000","heilongjiang"),
    SHANGHAI("1010868748401298526","310000","shanghai"),
    JIANGSU("1010868748401298528","320000","jiangsu"),
    GUANGXI("1010868748409687208","450000","guangxi"),
    ZHEJIANG("1010868748401298555","330000","zhejiang"),
    ANHUI("1010868748409687045","340000","anhui"),
    FUJIAN("1010868748409687073","350000","fujian"),
    JIANGXI("1010868748409687084","360000","jiangxi"),
    SHANDONG("1010868748409687098","370000","shandong"),
    HUBEI("1010868748409687144","420000","hubei"),
    HAINAN("1010868748409687225","460000","hainan"),
    CHONGQING("1010868748409687251","500000","chongqing"),
    SICHUAN("1010868748409687253","510000","sichuan"),
    HUNAN("1010868748409687164","430000","hunan"),
    GUANGDONG("1010868748409687185","440000","guangdong"),
    XINJIANG("1010868748409687383","650000","xinjiang"),
    GUIZHOU("1010868748409687282","520000","guizhou"),
    YUNNAN("1010868748409687295","530000","yunnan"),
    XIZANG("1010868748409687313","540000","xizang"),
    SHAANXI("1010868748409687328","610000","shaanxi"),
    GANSU("1010868748409687344","620000","gansu"),
    QINGHAI("1010868748409687362","630000","qinghai"),
    NINGXIA("1010868748409687373","640000","ningxia"),
    HENAN("1010868748409687118","410000","henan"),
    SHANXI("1010868748401298450","140000","shanxi"),
    NEIMENGGU("1010868748401298466","150000","neimenggu"),
    BEIJING("1010868748401298433","110000","beijing"),
    TIANJIN("1010868748401298435","120000","tianjin"),
    HEIBEI("1010868748401298437","130000","hebei");

    /**
     * Matched by valueOfTaxofficeId as an exact string, so a value differing only in spacing or
     * leading zeros will not match.
     */
    private final String taxOfficeId;
    /**
     * Matched by valueOfAreaCode as an exact string, for example "440300" resolves to SHENZHEN.
     */
    private final String areaCode;
    private final String areaName;

    TaxOfficeAreaMapEnum(String taxOfficeId, String areaCode, String areaName) {
        this.taxOfficeId = taxOfficeId;
        this.areaCode = areaCode;
        this.areaName = areaName;
    }

    public String getTaxOfficeId() {
        return taxOfficeId;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose areaCode equals the
     * argument. For an unknown code or null it returns null rather than throwing, because
     * String.equals(null) is false.
     */
    public static TaxOfficeAreaMapEnum valueOfAreaCode(String areaCode) {
        return Arrays.stream(values()).filter(v -> v.areaCode.equals(areaCode)).findFirst().orElse(null);
    }

    /**
     * Works the same way as valueOfAreaCode but compares taxOfficeId. Callers must handle a null
     * result.
     */
    public static TaxOfficeAreaMapEnum valueOfTaxofficeId(String taxOfficeId) {
        return Arrays.stream(values()).filter(v -> v.taxOfficeId.equals(taxOfficeId)).findFirst().orElse(null);
    }
}
