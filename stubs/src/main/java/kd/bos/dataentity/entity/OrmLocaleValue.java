// Stands in for the ERP platform's value of a multi-language field: simplified Chinese (the default
// locale value), traditional Chinese and English texts.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private final String zhTW;
    private final String en;

    public OrmLocaleValue(String zhCN) {
        this(zhCN, null, null);
    }

    public OrmLocaleValue(String zhCN, String zhTW, String en) {
        super(zhCN);
        this.zhTW = zhTW;
        this.en = en;
    }

    public String getLocaleValue_zh_CN() {
        return getLocaleValue();
    }

    public String getLocaleValue_zh_TW() {
        return zhTW;
    }

    public String getLocaleValue_en() {
        return en;
    }
}
