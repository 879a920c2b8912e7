/*
 * Finds, for a list of organization IDs, the tax office ID under each taxation system by loading
 * tax-subject records through TaxmainDomain, and caches the answer per org for the life of this
 * object. Only orgs missing from the cache are loaded, so repeat calls for the same orgs do not
 * query again. getNsrsbh uses the same TaxmainDomain instance but widens its query fields first,
 * loads every given org on each call without caching, and asks it for the identification number
 * per org and taxation system.
 */
package kd.taxc.tsate.business.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;

public class OrgConfig implements IOrgBaseConfig{

    private TaxmainDomain taxmainData = new TaxmainDomain();

    /**
     * Cache keyed by org ID, whose inner map goes from taxation system ID to tax office ID;
     * entries are never removed, and an org with no tax-subject record holds an empty inner map.
     */
    private Map<Long, Map<Long, Long>> orgTaxofficeMap = new HashMap<>(64);

    @Override
    public Map<Long, Map<Long, Long>> getOrgTaxofficeId(List<Long> orgIds) {
        // Duplicate IDs in orgIds collapse here, so each uncached org is loaded once.
        Set<Long> uncached = new HashSet<>(8);
        for (Long orgId :orgIds) {
            if (!orgTaxofficeMap.containsKey(orgId)) {
                uncached.add(orgId);
            }
        }

        if (uncached.size() > 0) {
            List<Long> queryIds = new ArrayList<>(uncached.size());
            queryIds.addAll(uncached);
            this.taxmainData.loadByOrgIds(queryIds);
            Map<Long, DynamicObject> taxmainDyns = this.taxmainData.filterLoadedData(true, true, null);
            // Each record adds one taxation-system entry to its org's inner map, so an org with
            // records under two systems ends up with two entries; removing the org from uncached
            // marks it as found.
            for (DynamicObject item : taxmainDyns.values()) {
                Long orgId = item.getLong("orgid.id");
                Long taxsystemid = item.getLong("taxationsys.id");
                Long taxOfficeId = item.getLong("taxoffice.id");
                Map<Long, Long> taxmainOfOrg = orgTaxofficeMap.computeIfAbsent(orgId, k -> new HashMap<>(8));
                taxmainOfOrg.put(taxsystemid, taxOfficeId);
                uncached.remove(orgId);
            }
            // 未查到税务主体的组织，缓存空映射
            for (Long orgId: uncached) {
                orgTaxofficeMap.put(orgId, new HashMap<>(8));
            }
        }

        // Every requested org gets a key, and its value is the cached inner map itself rather than
        // a copy, so a caller that changes it also changes the cache.
        Map<Long, Map<Long, Long>> result = new HashMap<>(8);
        for (Long orgId : orgIds) {
            result.put(orgId, orgTaxofficeMap.get(orgId));
        }
        return result;
    }

    @Override
    public Map<Long, String> getNsrsbh(List<Long> orgIds, Long taxsysId) {
        // The tax org entry and its unified social code column are added to the query fields so
        // the loaded data carries what getNsrsbh reads.
        String fileds = TaxcMainConstant.TAXC_ORG_MAIN_FILED + ",taxorgentry,taxorgentry.entry_unifiedsocialcode";
        this.taxmainData.setQueryFileds(fileds);
        this.taxmainData.loadByOrgIds(orgIds);

        Map<Long, String> orgNsrsbh = new HashMap<>(8);
        for (Long orgId : orgIds) {
            String nsrsbh = this.taxmainData.getNsrsbh(orgId, taxsysId);
            orgNsrsbh.put(orgId, nsrsbh);
        }
        return orgNsrsbh;
    }
}
