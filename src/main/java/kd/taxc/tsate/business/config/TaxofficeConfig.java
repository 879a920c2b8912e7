/*
 * Resolves tax offices for orgs. The org-to-office mapping comes from an IOrgBaseConfig set
 * through setOrgCfg, which must be called before any method that reaches
 * getTaxofficeIdWithTaxsystemId. Every tax office record and each office's topmost ancestor are
 * cached per instance, built once on first need. getTopTaxofficeIdWithTaxsystemId combines the two
 * and swaps each org's office for its top ancestor. Area codes are also mapped to top office IDs
 * from TaxOfficeAreaMapEnum.
 */
package kd.taxc.tsate.business.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.config.enums.TaxOfficeAreaMapEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;

public class TaxofficeConfig implements ITaxofficeConfig {

    private boolean taxofficeInit = false;

    private IOrgBaseConfig orgCfg;

    /**
     * Office ID to topmost ancestor ID; an office with no parent maps to itself.
     */
    private Map<Long, Long> taxofficeRelation = new HashMap<>(64);

    /**
     * Built lazily, and being empty is what marks it as not yet built.
     */
    private Map<String, Long> xzqhWithTopTaxoffice = new HashMap<>(64);

    private Map<Long, Map<String, Object>> taxofficeInfo = new HashMap<>(64);

    public void setOrgCfg(IOrgBaseConfig orgCfg) {
        this.orgCfg = orgCfg;
    }

    @Override
    public Map<Long, Map<Long, Long>> getTaxofficeIdWithTaxsystemId(List<Long> orgIds) {
        // Without an org config there is no way to resolve orgs, so this fails fast with a
        // business exception.
        if (this.orgCfg == null) {
            throw new KDBizException(ResManager.loadKDString("组织配置信息为空，应该先调用setOrgCfg方法。", "TaxofficeConfig_0", "taxc-tsate-business", new Object[0]));
        }
        return this.orgCfg.getOrgTaxofficeId(orgIds);
    }

    @Override
    public Map<Long, Map<Long, Long>> getTopTaxofficeIdWithTaxsystemId(List<Long> orgIds) {
        initTaxoffice();
        Map<Long, Map<Long, Long>> orgTaxoffice = this.getTaxofficeIdWithTaxsystemId(orgIds);
        Map<Long, Map<Long, Long>> orgTopTaxofficeId = new HashMap<>(8);
        for (Map.Entry<Long, Map<Long, Long>> item : orgTaxoffice.entrySet()) {
            Long orgId = item.getKey();
            Map<Long, Long> taxsystemWithOffice = item.getValue();
            // Orgs whose inner map is empty add nothing either, because the result map is filled
            // only inside the inner loop; such orgs are absent from the result.
            if (taxsystemWithOffice == null) {
                continue;
            }
            for (Map.Entry<Long, Long> entry : taxsystemWithOffice.entrySet()) {
                Long taxsystemId = entry.getKey();
                Long taxofficeId = entry.getValue();
                // An office missing from the loaded tax office records gives a null top ID, which
                // is stored as null for that system.
                Long topOfficeId = this.taxofficeRelation.get(taxofficeId);
                Map<Long, Long> taxsystemWithTopOfficeMap = orgTopTaxofficeId.computeIfAbsent(orgId, k -> new HashMap<>(8));
                taxsystemWithTopOfficeMap.put(taxsystemId, topOfficeId);
            }
        }
        return orgTopTaxofficeId;
    }

    @Override
    public Long getTopTaxofficeId(Long taxofficeId) {
        initTaxoffice();
        return this.taxofficeRelation.get(taxofficeId);
    }

    @Override
    public Map<String, Object> getTaxofficeInfo(Long taxofficeId) {
        this.initTaxoffice();
        return this.taxofficeInfo.get(taxofficeId);
    }

    @Override
    public Map<String, Long> getXzqfWithTopTaxOffice() {
        // The same internal map is returned every time, so callers share it.
        if (this.xzqhWithTopTaxoffice.size() > 0) {
            return this.xzqhWithTopTaxoffice;
        }
        for (TaxOfficeAreaMapEnum map : TaxOfficeAreaMapEnum.values()) {
            String xzqhCode = map.getAreaCode();
            // Long.parseLong throws NumberFormatException if an enum entry's office ID is not
            // numeric.
            Long taxorgId = Long.parseLong(map.getTaxOfficeId());
            this.xzqhWithTopTaxoffice.put(xzqhCode, taxorgId);
        }
        return this.xzqhWithTopTaxoffice;
    }

    private void initTaxoffice() {
        if (this.taxofficeInit) {
            return;
        }
        // Info must load first because the relation is computed from it; the flag is set only
        // after both succeed.
        this.initTaxofficeInfo();
        this.initTaxofficeRelation();
        this.taxofficeInit = true;
    }

    private void initTaxofficeInfo() {
        // An empty filter array loads every tax office record.
        Map<Object, DynamicObject> taxOffices = BusinessDataServiceHelper.loadFromCache("bastax_taxorgan", MetadataUtil.getAllFieldString("bastax_taxorgan"), new QFilter[0]);
        for (DynamicObject dyn : taxOffices.values()) {
            Long id = dyn.getLong("id");
            Map<String, Object> info = new HashMap<>(8);

            info.put("id", id);
            info.put("name", dyn.getString("name"));
            info.put("number", dyn.getString("number"));
            info.put("longnumber", dyn.getString("longnumber"));
            info.put("parent", dyn.getLong("parent.id"));

            this.taxofficeInfo.put(id, info);
        }
    }

    private void initTaxofficeRelation() {
        for (Long id : this.taxofficeInfo.keySet()) {
            this.taxofficeRelation.put(id, this.getParent(id));
        }
    }

    /**
     * Walks parent IDs upward and stops at an office whose parent is null or 0, or whose parent is
     * not among the loaded records. Example: 30→20→10, where 10 has parent 0, gives 10; if 20 were
     * not loaded, 30 would give 20.
     */
    private Long getParent(Long taxofficeId) {
        Map<String, Object> info = this.taxofficeInfo.get(taxofficeId);
        if (info != null && info.containsKey("parent")) {
            Long parentId = (Long) info.get("parent");
            if (parentId != null && parentId != 0) {
                return this.getParent(parentId);
            }
        }
        return taxofficeId;
    }
}
