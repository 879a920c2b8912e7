/*
 * Tax categories paired with their base data ids.
 */
package kd.taxc.tsate.common.constant.taxsource;

/**
 * 有税源的税种，id 为税种基础资料主键（与 TaxEnum 的 id 一致）
 */
public enum TaxCategoryEnum {

    FCS(3000000007L),
    CZTDSYS(3000000009L),
    CCS(3000000011L),
    HBS(3000000018L);

    private final Long id;

    TaxCategoryEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public static TaxCategoryEnum valueOfId(Long id) {
        for (TaxCategoryEnum item : values()) {
            // Lookup by id uses equals, so valueOfId(3000000011L) returns CCS and any unknown id
            // returns null.
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }
}
