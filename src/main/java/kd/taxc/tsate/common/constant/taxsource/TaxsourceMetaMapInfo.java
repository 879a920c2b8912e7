/*
 * Maps each tax source kind to the form that holds its source records and to the field on that
 * form that carries the tax source number.
 */
package kd.taxc.tsate.common.constant.taxsource;

/**
 * 税源种类对应的原始单据：单据标识及存放税源编号的字段
 */
public enum TaxsourceMetaMapInfo {

    FCJCXX(TaxSourceTypeEnum.FCJCXX, "tdm_fcs_basic_info", "number"),
    /**
     * The only kind whose number is read from leasecontractno instead of number.
     */
    FCCZXX(TaxSourceTypeEnum.FCCZXX, "tdm_fcs_rent_info", "leasecontractno"),
    TDSYXX(TaxSourceTypeEnum.TDSYXX, "tdm_tdsys_basic_info", "number"),
    CLSYXX(TaxSourceTypeEnum.CLSYXX, "tcret_ccs_vehicle_info", "number"),
    CBSYXX(TaxSourceTypeEnum.CBSYXX, "tcret_ccs_ship_info", "number"),
    /**
     * Three kinds share one form and field, so a mapping cannot be traced back from the form to a
     * single kind.
     */
    GTFWSYXX(TaxSourceTypeEnum.GTFWSYXX, "tcret_pollution_basedata", "number"),
    DQWRSYXX(TaxSourceTypeEnum.DQWRSYXX, "tcret_pollution_basedata", "number"),
    ZSSYXX(TaxSourceTypeEnum.ZSSYXX, "tcret_pollution_basedata", "number");

    private final TaxSourceTypeEnum taxsourceType;

    private final String mapMeta;

    private final String taxsourceNumberKey;

    TaxsourceMetaMapInfo(TaxSourceTypeEnum taxsourceType, String mapMeta, String taxsourceNumberKey) {
        this.taxsourceType = taxsourceType;
        this.mapMeta = mapMeta;
        this.taxsourceNumberKey = taxsourceNumberKey;
    }

    public String getMapMeta() {
        return mapMeta;
    }

    public String getTaxsourceNumberKey() {
        return taxsourceNumberKey;
    }

    public static TaxsourceMetaMapInfo valueOfTaxsourceType(TaxSourceTypeEnum taxsourceType) {
        for (TaxsourceMetaMapInfo item : values()) {
            // Compared by identity, which is exact for enum constants. A null or unmapped kind
            // returns null.
            if (item.taxsourceType == taxsourceType) {
                return item;
            }
        }
        return null;
    }
}
