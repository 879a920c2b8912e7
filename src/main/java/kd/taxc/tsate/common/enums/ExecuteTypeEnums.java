/*
 * Catalogue of task types. Each holds an uppercase executeType code, a Long id and a lowercase
 * key, which VmTemplateUtils uses as the template folder and file name. The two lookups scan for
 * an exact match.
 */
package kd.taxc.tsate.common.enums;

/**
 * 任务类型
 * executeType：任务类型基础资料（tsate_tasktype）编码；id：其主键；key：后台任务路由键及模板目录
 */
public enum ExecuteTypeEnums {

    TGZHGL("TGZHGL", 2000000001L, "tgzhgl"),
    /**
     * Used for every base map from AbstracSbbfileStratege, whose taskCode, taskId and key take
     * these three values.
     */
    SBBFILE("SBBFILE", 2000000002L, "sbbfile"),
    WSPZ("WSPZ", 2000000003L, "wspz"),
    SBJT("SBJT", 2000000004L, "sbjt"),
    KKJT("KKJT", 2000000005L, "kkjt"),
    ZLSB("ZLSB", 2000000006L, "zlsb"),
    ZLJK("ZLJK", 2000000007L, "zljk"),
    SBZF("SBZF", 2000000008L, "sbzf"),
    SBQC("SBQC", 2000000009L, "sbqc"),
    QCXZ("QCXZ", 2000000010L, "qcxz"),
    SYXXXZ("SYXXXZ", 2000000011L, "syxxxz"),
    SJYZ("SJYZ", 2000000012L, "sjyz"),
    RYXXBS("RYXXBS", 2000000013L, "ryxxbs"),
    /**
     * Preset by the TsatePersonalYbssTaskMsg constructor.
     */
    YBSS("YBSS", 2000000014L, "ybss"),
    SHYZ("SHYZ", 2000000015L, "shyz"),
    CKBGDXZ("CKBGDXZ", 2000000016L, "ckbgdxz"),
    JKPZFX("JKPZFX", 2000000017L, "jkpzfx");

    private final String executeType;

    private final Long id;

    private final String key;

    ExecuteTypeEnums(String executeType, Long id, String key) {
        this.executeType = executeType;
        this.id = id;
        this.key = key;
    }

    public String getExecuteType() {
        return executeType;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public static ExecuteTypeEnums valuesOfId(Long id) {
        for (ExecuteTypeEnums item : values()) {
            // For example, valuesOfId(2000000014L) returns YBSS, and an unknown or null id returns
            // null.
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    public static ExecuteTypeEnums valuesOfExecuteType(String executeType) {
        for (ExecuteTypeEnums item : values()) {
            // Case-sensitive, so "sbbfile" returns null, while "SBBFILE" returns SBBFILE.
            if (item.executeType.equals(executeType)) {
                return item;
            }
        }
        return null;
    }
}
