/*
 * Fixed catalogue of tax categories. Each constant ties a short code, a base-data primary key and
 * the display name stored in declaration sub-tables to an optional declaration type used when that
 * tax is declared on its own. The two static lookups scan all constants in declaration order and
 * return null when nothing matches.
 */
package kd.taxc.tsate.common.enums;

/**
 * 税种
 * code：税种简码；id：税种基础资料主键；name：税种名称（与申报表子表中存的名称一致）；declareType：单独申报的申报表类型
 */
public enum TaxEnum {

    FCS("fcs", 3000000007L, "房产税", null),
    CZTDSYS("cztdsys", 3000000009L, "城镇土地使用税", null),
    YHS("yhs", 3000000008L, "印花税", null),
    /**
     * Only this constant carries a separate declaration type; every other constant passes null, so
     * callers of getDeclareType must handle null.
     */
    HBS("hbs", 3000000018L, "环境保护税", DeclareTypeEnum.TCEPT),
    SZYS("szys", 3000000022L, "水资源税", null),
    TDZZS("tdzzs", 3000000010L, "土地增值税", null),
    QYSDS("qysds", 3000000003L, "企业所得税", null),
    GHJF("ghjf", 3000000101L, "工会经费", null),
    GHCBJ("ghcbj", 3000000102L, "工会筹备金", null),
    DFSLjsJJ("dfsljsjj", 3000000103L, "地方水利建设基金", null),
    CZLJCLF("czljclf", 3000000104L, "城镇垃圾处理费", null);

    private final String code;

    private final Long id;

    private final String name;

    private final DeclareTypeEnum declareType;

    TaxEnum(String code, Long id, String name, DeclareTypeEnum declareType) {
        this.code = code;
        this.id = id;
        this.name = name;
        this.declareType = declareType;
    }

    public String getCode() {
        return code;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }

    /**
     * A null id matches nothing, because each constant's own non-null id is the receiver of
     * equals, so the method returns null.
     */
    public static TaxEnum valueOfId(Long id) {
        for (TaxEnum item : values()) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Exact string match against the standard names; an alias such as 环保税 is not listed here and
     * yields null.
     */
    public static TaxEnum valueOfName(String name) {
        for (TaxEnum item : values()) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }
}
