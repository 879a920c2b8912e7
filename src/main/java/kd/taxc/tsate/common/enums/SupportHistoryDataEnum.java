/*
 * Lists, for each supplier, which declaration types it can supply post-go-live history data for.
 * Suppliers with no entry here provide none.
 */
package kd.taxc.tsate.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 渠道可提供的系统启用后（历史）申报数据的申报表类型
 */
public enum SupportHistoryDataEnum {

    /**
     * Unlike SupportQcDataEnum, the QXY list here also has the four financial report types FR0001
     * to FR0004.
     */
    QXY(SupplierEnum.QXY, Arrays.asList(DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.ZZSXGMNSR, DeclareTypeEnum.QYSDSJB,
            DeclareTypeEnum.QYSDSNB, DeclareTypeEnum.CCXWS, DeclareTypeEnum.XFSJFJ, DeclareTypeEnum.FR0001,
            DeclareTypeEnum.FR0002, DeclareTypeEnum.FR0003, DeclareTypeEnum.FR0004)),
    YZF(SupplierEnum.YZF, Arrays.asList(DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.ZZSXGMNSR, DeclareTypeEnum.QYSDSJB,
            DeclareTypeEnum.QYSDSNB, DeclareTypeEnum.CCXWS)),
    ZWY(SupplierEnum.ZWY, Arrays.asList(DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.ZZSXGMNSR, DeclareTypeEnum.QYSDSJB));

    private final SupplierEnum supplier;

    private final List<DeclareTypeEnum> declareTypes;

    SupportHistoryDataEnum(SupplierEnum supplier, List<DeclareTypeEnum> declareTypes) {
        this.supplier = supplier;
        this.declareTypes = declareTypes;
    }

    public boolean containsType(DeclareTypeEnum declareType) {
        // List membership uses equals, which for enums is identity. A null type returns false.
        return declareTypes.contains(declareType);
    }

    public static SupportHistoryDataEnum valueOfSupplier(SupplierEnum supplier) {
        for (SupportHistoryDataEnum item : values()) {
            // Any supplier without an entry, such as GXSJ, returns null, so calling containsType
            // on that result throws NullPointerException.
            if (item.supplier == supplier) {
                return item;
            }
        }
        return null;
    }
}
