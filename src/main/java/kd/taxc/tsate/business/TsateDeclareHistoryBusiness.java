/*
 * Chooses which tax data channels can supply declaration data for a declaration type. The choice
 * splits on whether the data predates system enablement (code "0", checked through
 * SupportQcDataEnum) or comes after it (code "1", checked through SupportHistoryDataEnum).
 * selectSupportSupplier filters a given set of channels, and selectSupportSupplierFirst picks one
 * channel from that result. getDeclareDataType reads each organization's channels from the
 * TsateCommonConfig singleton and reports which of the two data codes its QXY, ZWY or YZF channels
 * can serve.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.SupportHistoryDataEnum;
import kd.taxc.tsate.common.enums.SupportQcDataEnum;

/**
 * 申报历史数据 Business
 *
 */
public class TsateDeclareHistoryBusiness {

    /**
     * Data type codes: "0" is data from before the system was enabled, and "1" is data from after.
     */
    public final static String DECLAREDATATYPE_INIT = "0";
    public final static String DECLAREDATATYPE_HISTORY = "1";

    /**
     * 选择支持的申报数据（渠道）
     *
     * @param orgSuppliers     组织支持的渠道
     * @param dataType         申报数据类型：0 系统启用前数据；1 系统启用后数据
     * @param declareType 申报类型
     * @return
     */
    public static Set<SupplierEnum> selectSupportSupplier(Set<SupplierEnum> orgSuppliers, String dataType, DeclareTypeEnum declareType) {
        Set<SupplierEnum> sets = new HashSet<SupplierEnum>(8);
        // Only the exact code "0" selects the pre-enablement table; "1", null or any other value
        // falls through to the history table.
        if (DECLAREDATATYPE_INIT.equals(dataType)) {// 系统启用前数据
            for (SupplierEnum supplier : orgSuppliers) {
                SupportQcDataEnum support = SupportQcDataEnum.valueOfSupplier(supplier);
                // A channel with no entry in the enum, where valueOfSupplier returns null, is
                // skipped, as is a channel whose entry lacks the declaration type.
                if (support != null && support.containsType(declareType)) {
                    sets.add(supplier);
                }
            }
        } else {// （默认）系统启用后数据
            for (SupplierEnum supplier : orgSuppliers) {
                SupportHistoryDataEnum support = SupportHistoryDataEnum.valueOfSupplier(supplier);
                if (support != null && support.containsType(declareType)) {
                    sets.add(supplier);
                }
            }
        }
        return sets;
    }

    /**
     * 选择支持的申报数据优先的使用的渠道
     *
     * @param orgSuppliers     组织支持的渠道
     * @param dataType         申报数据类型：0 系统启用前数据；1 系统启用后数据
     * @param declareType 申报类型
     * @return
     */
    public static SupplierEnum selectSupportSupplierFirst(Set<SupplierEnum> orgSuppliers, String dataType, DeclareTypeEnum declareType) {
        // The candidates sit in a HashSet, so the channel returned is whichever comes first in its
        // iteration order, not a ranked choice; the result is null when no channel qualifies.
        Set<SupplierEnum> sets = selectSupportSupplier(orgSuppliers, dataType, declareType);
        if (sets.size() > 0) {
            List<SupplierEnum> list = new ArrayList<>();
            list.addAll(sets);
            return list.get(0);
        } else {
            return null;
        }
    }


    /**
     * 获取组织支持的申报渠道中，支持的申报数据类型
     *
     * @param orgIds
     * @param declareType
     * @return
     */
    public static Set<String> getDeclareDataType(List<Long> orgIds, DeclareTypeEnum declareType) {
        Set<String> supportDeclareDataType = new HashSet<>();
        // A null or empty org list yields an empty set without reading any configuration.
        if (orgIds == null || orgIds.isEmpty()) {
            return supportDeclareDataType;
        }
        // 支持特殊申报渠道
        Set<SupplierEnum> supportSuppliers = new HashSet<>();
        supportSuppliers.add(SupplierEnum.QXY);
        supportSuppliers.add(SupplierEnum.ZWY);
        supportSuppliers.add(SupplierEnum.YZF);
        // supplierSet collects, across all orgs, only channels from the three special ones. Orgs
        // with no channels are skipped, and the scan stops once all three channels have been
        // found.
        Set<SupplierEnum> supplierSet = new HashSet<>();
        TsateCommonConfig instance = TsateCommonConfig.getInstance();
        for (Long orgId : orgIds) {
            Set<SupplierEnum> suppliers = instance.getAllSupplier(orgId);
            if (suppliers == null || suppliers.isEmpty()) {
                continue;
            }
            for (SupplierEnum supplier : suppliers) {
                if (supportSuppliers.contains(supplier)) {
                    supplierSet.add(supplier);
                }
            }
            if (supplierSet.size() == supportSuppliers.size()) {
                break;
            }
        }
        if (supplierSet.isEmpty()) {
            return supportDeclareDataType;
        }

        // For each collected channel, "0" is added when it supports the declaration type for
        // pre-enablement data, and "1" when it supports it for later data. Example: if only QXY is
        // found and only SupportQcDataEnum lists the type for it, the result is {"0"}.
        for (SupplierEnum supplier : supplierSet) {
            SupportQcDataEnum supportQcDataEnum = SupportQcDataEnum.valueOfSupplier(supplier);
            if (supportQcDataEnum != null && supportQcDataEnum.containsType(declareType)) {
                supportDeclareDataType.add(DECLAREDATATYPE_INIT);
            }
            SupportHistoryDataEnum supportHistoryDataEnum = SupportHistoryDataEnum.valueOfSupplier(supplier);
            if (supportHistoryDataEnum != null && supportHistoryDataEnum.containsType(declareType)) {
                supportDeclareDataType.add(DECLAREDATATYPE_HISTORY);
            }

            if (supportDeclareDataType.size() == supportSuppliers.size()) {
                break;
            }
        }


        return supportDeclareDataType;
    }

}
