/*
 * Tax source kinds paired with their base data ids from 4000000001 to 4000000008.
 */
package kd.taxc.tsate.common.constant.taxsource;

/**
 * 代征（税源）种类，id 为税源种类基础资料主键
 */
public enum TaxSourceTypeEnum {

    FCJCXX(4000000001L),
    FCCZXX(4000000002L),
    TDSYXX(4000000003L),
    CLSYXX(4000000004L),
    CBSYXX(4000000005L),
    GTFWSYXX(4000000006L),
    DQWRSYXX(4000000007L),
    ZSSYXX(4000000008L);

    private final Long id;

    TaxSourceTypeEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public static TaxSourceTypeEnum valueOfId(Long id) {
        for (TaxSourceTypeEnum item : values()) {
            // valueOfId(4000000004L) returns CLSYXX. An id with no match, or null, returns null.
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }
}
