package kd.taxc.tsate.business.config;

import java.util.Set;

import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * Resolves declaration channels (SupplierEnum) for a tax office, or for an organisation within one
 * tax system. checkSupplierExist takes a TemplateEnum where the other methods take a
 * DeclareTypeEnum.
 */
public interface ISupplierConfig {

    /**
     * 获取申报通道
     * @param taxofficeId 主税务机关ID
     * @param declareType 申报表类型
     * @return 申报通道枚举
     */
    SupplierEnum getSupplierByTaxOffice(Long taxofficeId, DeclareTypeEnum declareType);

    /**
     * 获取申报通道
     * @param orgId 组织ID
     * @param taxsystemId 组织税系
     * @param declareType 申报表类型
     * @return 申报通道枚举
     */
    SupplierEnum getSupplier(Long orgId, Long taxsystemId, DeclareTypeEnum declareType);

    /**
     * 获取组织开通的申报通道
     * @param orgId 组织ID
     * @param taxsystemId 组织税系
     * @return
     */
    Set<SupplierEnum> getAllSupplier(Long orgId, Long taxsystemId);

    /**
     * 判断组织是否有配置该数据采集通道
     * @param orgId 组织ID
     * @param taxsystemId 组织税系
     * @param suplier 采集通道枚举
     * @param declareType 申报表
     * @return 是否存在
     */
    boolean checkSupplierExist(Long orgId, Long taxsystemId, SupplierEnum suplier, TemplateEnum declareType);
}
