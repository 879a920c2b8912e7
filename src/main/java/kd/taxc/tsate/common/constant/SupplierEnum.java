/*
 * Catalogue of declaration suppliers. Each constant carries a numeric string code, a Long id and
 * the lowercase name that VmTemplateUtils puts into template paths. The two lookups scan all
 * constants in declaration order.
 */
package kd.taxc.tsate.common.constant;

/**
 * 申报渠道（供应商）
 * code：申报渠道基础资料编码；id：申报渠道基础资料主键；name：渠道标识（模板目录、消息中的渠道名）
 */
public enum SupplierEnum {

    /**
     * For example, QXY has code "1", id 1000000001 and the template directory "qxy".
     */
    QXY("1", 1000000001L, "qxy"),
    GXSJ("2", 1000000002L, "gxsj"),
    SZYH("3", 1000000003L, "szyh"),
    ZWY("4", 1000000004L, "zwy"),
    YZF("5", 1000000005L, "yzf"),
    CLOUDCC("6", 1000000006L, "cloudcc"),
    GZDZSJ("7", 1000000007L, "gzdzsj"),
    HBDZSJ("8", 1000000008L, "hbdzsj"),
    SINGPORE("9", 1000000009L, "singpore"),
    XN("10", 1000000010L, "xn"),
    CMS("11", 1000000011L, "cms");

    private final String code;

    private final Long id;

    private final String name;

    SupplierEnum(String code, Long id, String name) {
        this.code = code;
        this.id = id;
        this.name = name;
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

    public static SupplierEnum valueOfCode(String code) {
        for (SupplierEnum item : values()) {
            // The match is exact on the string, so valueOfCode("01") returns null and a null code
            // also gives null.
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    public static SupplierEnum valueOfId(Long id) {
        for (SupplierEnum item : values()) {
            // Compared with equals on Long, so valueOfId(1000000003L) returns SZYH, and an unknown
            // or null id returns null.
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }
}
