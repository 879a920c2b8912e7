/*
 * Lists, for each supplier, which declaration types it can supply pre-go-live opening data for. It
 * has the same shape and lookup as SupportHistoryDataEnum, but the lists are narrower.
 */
package kd.taxc.tsate.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 渠道可提供的系统启用前（期初）申报数据的申报表类型
 */
public enum SupportQcDataEnum {

    QXY(SupplierEnum.QXY, Arrays.asList(DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.ZZSXGMNSR, DeclareTypeEnum.QYSDSJB,
            DeclareTypeEnum.QYSDSNB, DeclareTypeEnum.CCXWS, DeclareTypeEnum.XFSJFJ)),
    YZF(SupplierEnum.YZF, Arrays.asList(DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.ZZSXGMNSR, DeclareTypeEnum.QYSDSJB,
            DeclareTypeEnum.QYSDSNB)),
    /**
     * ZWY supplies opening data only for the two VAT types, while its history list also includes
     * QYSDSJB.
     */
    ZWY(SupplierEnum.ZWY, Arrays.asList(DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.ZZSXGMNSR));

    private final SupplierEnum supplier;

    private final List<DeclareTypeEnum> declareTypes;

    SupportQcDataEnum(SupplierEnum supplier, List<DeclareTypeEnum> declareTypes) {
        this.supplier = supplier;
        this.declareTypes = declareTypes;
    }

    public boolean containsType(DeclareTypeEnum declareType) {
        return declareTypes.contains(declareType);
    }

    public static SupportQcDataEnum valueOfSupplier(SupplierEnum supplier) {
        for (SupportQcDataEnum item : values()) {
            // A supplier with no entry returns null, so valueOfSupplier(SupplierEnum.CMS) gives
            // null.
            if (item.supplier == supplier) {
                return item;
            }
        }
        return null;
    }
}
