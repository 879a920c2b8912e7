/*
 * Implements all four config interfaces by delegating to one OrgConfig, TaxofficeConfig,
 * SupplierConfig and TsateParamSettingConfig. These are wired so the tax office config resolves
 * orgs through this object's OrgConfig, and the supplier config uses that tax office config, so
 * within one instance all lookups share the same caches. getInstance builds a fresh object on each
 * call, so caches last only while the caller keeps the instance. Overloads that take no taxation
 * system use CHAIN_MAINLAND. Others reduce the nested org maps to single IDs.
 */
package kd.taxc.tsate.business.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public class TsateCommonConfig implements ITaxofficeConfig, ISupplierConfig, ITsateParamSettingConfig, IOrgBaseConfig {

    private IOrgBaseConfig orgConfig = new OrgConfig();

    private ISupplierConfig supplierCfg;

    private ITaxofficeConfig taxofficeCfg;

    private ITsateParamSettingConfig paramSettingCfg;

    /**
     * Order matters: orgConfig is set by its field initializer before this body runs, and the tax
     * office config must have it before SupplierConfig is built on top.
     */
    public TsateCommonConfig() {
        TaxofficeConfig taxofficeConfig = new TaxofficeConfig();
        taxofficeConfig.setOrgCfg(this.orgConfig);
        this.taxofficeCfg = taxofficeConfig;
        this.supplierCfg = new SupplierConfig(this.taxofficeCfg);
        this.paramSettingCfg = new TsateParamSettingConfig();
    }

    /**
     * Every call builds a new object with empty caches, so the first lookup on it loads data
     * again.
     */
    public static TsateCommonConfig getInstance() {
        return new TsateCommonConfig();
    }

    /**
     * 获取国内税系 组织的申报通道
     * @param orgId
     * @return
     */
    public SupplierEnum getSupplier(Long orgId, DeclareTypeEnum declareType) {
        // Pins the taxation system to the CHAIN_MAINLAND ID.
        return getSupplier(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId(), declareType);
    }

    @Override
    public SupplierEnum getSupplierByTaxOffice(Long taxofficeId, DeclareTypeEnum declareType) {
        return this.supplierCfg.getSupplierByTaxOffice(taxofficeId, declareType);
    }

    @Override
    public SupplierEnum getSupplier(Long orgId, Long taxsystemId, DeclareTypeEnum declareType) {
        return this.supplierCfg.getSupplier(orgId, taxsystemId, declareType);
    }

    @Override
    public Set<SupplierEnum> getAllSupplier(Long orgId, Long taxsystemId) {
        return this.supplierCfg.getAllSupplier(orgId, taxsystemId);
    }

    /**
     * 判断当前组织是否有某个申报表类型的采集通道
     * @param orgId 组织ID
     * @param taxsystemId 税系ID
     * @param declareType 申报表类型
     * @param suplier 采集通道
     * @return
     */
    @Override
    public boolean checkSupplierExist(Long orgId, Long taxsystemId, SupplierEnum suplier, TemplateEnum declareType) {
        return this.supplierCfg.checkSupplierExist(orgId, taxsystemId, suplier, declareType);
    }

    /**
     * 获取国内税系 组织的申报通道
     * @param orgId
     * @return
     */
    public Set<SupplierEnum> getAllSupplier(Long orgId) {
        // Same CHAIN_MAINLAND pinning as the single-org getSupplier overload.
        return getAllSupplier(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId());
    }

    @Override
    public Map<Long, Map<Long, Long>> getTaxofficeIdWithTaxsystemId(List<Long> orgIds) {
        return this.taxofficeCfg.getTaxofficeIdWithTaxsystemId(orgIds);
    }

    /**
     * 获取指定组织、税系的主税务机关
     * @param orgId
     * @param taxsystemId
     * @return
     */
    public Long getTaxofficeId(Long orgId, Long taxsystemId) {
        // Returns the org's direct tax office, not its top ancestor; null when the org or the
        // system has no entry.
        Map<Long, Map<Long, Long>> orgTaxOffice = this.taxofficeCfg.getTaxofficeIdWithTaxsystemId(Collections.singletonList(orgId));
        Map<Long, Long> taxsysOffice = orgTaxOffice.get(orgId);
        if (taxsysOffice == null) {
            return null;
        }
        return taxsysOffice.get(taxsystemId);
    }

    @Override
    public Map<Long, Map<Long, Long>> getTopTaxofficeIdWithTaxsystemId(List<Long> orgIds) {
        return this.taxofficeCfg.getTopTaxofficeIdWithTaxsystemId(orgIds);
    }

    @Override
    public Long getTopTaxofficeId(Long taxofficeId) {
        return this.taxofficeCfg.getTopTaxofficeId(taxofficeId);
    }

    public Map<Long, Long> getTopTaxofficeId(List<Long> orgIds) {
        // Keeps only the CHAIN_MAINLAND top office for each org. Example: org 5 with {mainland:
        // 10, other: 20} gives 5→10, and an org with only the other system gives null. Orgs with
        // no offices are missing from the nested map, so they are missing here too.
        Map<Long, Map<Long, Long>> orgTaxsystemIdWithOffice = this.getTopTaxofficeIdWithTaxsystemId(orgIds);
        Map<Long, Long> orgOffice = new HashMap<>(8);
        for (Map.Entry<Long, Map<Long, Long>> entry : orgTaxsystemIdWithOffice.entrySet()) {
            Long orgId = entry.getKey();
            Map<Long, Long> taxsystemIdWithOfficeId = entry.getValue();
            if (taxsystemIdWithOfficeId == null) {
                orgOffice.put(orgId, null);
                continue;
            }
            Long officeId = taxsystemIdWithOfficeId.containsKey(TaxationSysEnum.CHAIN_MAINLAND.getId())?taxsystemIdWithOfficeId.get(TaxationSysEnum.CHAIN_MAINLAND.getId()):null;
            orgOffice.put(orgId, officeId);
        }
        return orgOffice;
    }

    /**
     * 获取指定组织、税系的最上级主税务机关
     * @param orgId
     * @param taxsystemId
     * @return
     */
    public Long getTopTaxofficeId(Long orgId, Long taxsystemId) {
        // Same as getTaxofficeId but returns the topmost ancestor office.
        Map<Long, Map<Long, Long>> orgTopTaxOffice = this.taxofficeCfg.getTopTaxofficeIdWithTaxsystemId(Collections.singletonList(orgId));
        Map<Long, Long> taxsysTopOffice = orgTopTaxOffice.get(orgId);
        if (taxsysTopOffice == null) {
            return null;
        }
        return taxsysTopOffice.get(taxsystemId);
    }

    @Override
    public Map<String, Object> getTaxofficeInfo(Long taxofficeId) {
        return this.taxofficeCfg.getTaxofficeInfo(taxofficeId);
    }

    @Override
    public Map<String, Long> getXzqfWithTopTaxOffice() {
        return this.taxofficeCfg.getXzqfWithTopTaxOffice();
    }

    @Override
    public String getPramSettingValue(String key) {
        return this.paramSettingCfg.getPramSettingValue(key);
    }


    public boolean tsateMockEnable() {
        // This reads through a fresh instance instead of this one, so the parameter table is
        // queried each time; only a stored value of exactly "1" counts, and a missing key gives
        // false.
        String mockFlag = TsateCommonConfig.getInstance().getPramSettingValue("tsate_mock");
        return "1".equals(mockFlag);
    }

    @Override
    public Map<Long, Map<Long, Long>> getOrgTaxofficeId(List<Long> orgIds) {
        return this.orgConfig.getOrgTaxofficeId(orgIds);
    }

    @Override
    public Map<Long, String> getNsrsbh(List<Long> orgIds, Long taxsysId) {
        return this.orgConfig.getNsrsbh(orgIds, taxsysId);
    }
}
