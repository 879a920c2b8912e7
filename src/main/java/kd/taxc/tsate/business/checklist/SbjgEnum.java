/*
 * Holds the declaration result texts returned by the tax bureau in a checklist, each constant
 * keyed by its exact text.
 */
package kd.taxc.tsate.business.checklist;

/**
 * 申报清册中税局返回的申报结果文本
 */
public enum SbjgEnum {
    WSBWDR("未申报未导入"),
    SWSB("尚未申报"),
    WTX("未填写"),
    WSB("未申报"),
    TXSBB("填写申报表"),
    WBS("未报送"),
    DSB("待申报"),
    YSBWDR("应申报未导入"),
    YSB("已申报"),
    YSBYDR("已申报已导入"),
    SBCG("申报成功"),
    YSBYJK("已申报已缴款"),
    YSBWJK("已申报未缴款"),
    YBS("已报送");

    private final String name;

    SbjgEnum(String name) {
        this.name = name;
    }

    /**
     * 按申报结果文本查找，未知返回null
     */
    public static SbjgEnum valueOfName(String name) {
        for (SbjgEnum item : values()) {
            // The match is exact, with no trimming. A null or unknown name returns null, because
            // equals against null is false.
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }
}
