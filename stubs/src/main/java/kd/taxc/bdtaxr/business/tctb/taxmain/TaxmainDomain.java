// Stand-in for the sister app's tax-subject domain object: loads tctb_tax_main rows of orgs once and
// answers from them. "Audited" = status "C" and enable not "0"/false; "taxpayer" = istaxpayer true.
// A taxation-system id of null or 0 means any system.
package kd.taxc.bdtaxr.business.tctb.taxmain;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;

public class TaxmainDomain {

    private String queryFileds = TaxcMainConstant.TAXC_ORG_MAIN_FILED;

    /** Loaded rows by tax-main id. */
    private final Map<Long, DynamicObject> loaded = new LinkedHashMap<>();

    public String getQueryFileds() {
        return queryFileds;
    }

    public void setQueryFileds(String queryFileds) {
        this.queryFileds = queryFileds;
    }

    public void loadByOrgIds(List<Long> orgIds) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("tctb_tax_main", queryFileds,
                new QFilter[]{new QFilter("orgid", "in", orgIds)});
        for (DynamicObject row : rows) {
            loaded.put(row.getLong("id"), row);
        }
    }

    public Map<Long, DynamicObject> filterLoadedData(boolean audited, boolean taxpayer, Long taxationSysId) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        for (Map.Entry<Long, DynamicObject> entry : loaded.entrySet()) {
            DynamicObject row = entry.getValue();
            if (matchSys(row, taxationSysId) && (!audited || isAudited(row)) && (!taxpayer || isTrue(row.get("istaxpayer")))) {
                result.put(entry.getKey(), row);
            }
        }
        return result;
    }

    public boolean checkLoadedDataAudiedAndIstaxpayer(Long orgId, Long taxsysId) {
        for (DynamicObject row : filterLoadedData(true, true, taxsysId).values()) {
            if (orgId != null && orgId == row.getLong("orgid.id")) {
                return true;
            }
        }
        return false;
    }

    /** The unified social credit code of the org's subject, else of its first tax-org entry. */
    public String getNsrsbh(Long orgId, Long taxsysId) {
        DynamicObject row = findRow(orgId, taxsysId);
        if (row == null) {
            return null;
        }
        String code = row.getString("taxorg.unifiedsocialcode");
        if (code == null || code.isEmpty()) {
            DynamicObjectCollection entries = row.getDynamicObjectCollection("taxorgentry");
            code = entries.isEmpty() ? null : entries.get(0).getString("entry_unifiedsocialcode");
        }
        return code;
    }

    /** The taxpayer name of the org's subject, else the org name. */
    public String getOrgName(Long orgId, Long taxsysId) {
        DynamicObject row = findRow(orgId, taxsysId);
        if (row == null) {
            return null;
        }
        String name = row.getString("taxorg.taxpayer");
        return name == null || name.isEmpty() ? row.getString("orgid.name") : name;
    }

    private DynamicObject findRow(Long orgId, Long taxsysId) {
        for (DynamicObject row : loaded.values()) {
            if (orgId != null && orgId == row.getLong("orgid.id") && matchSys(row, taxsysId)) {
                return row;
            }
        }
        return null;
    }

    private static boolean matchSys(DynamicObject row, Long taxationSysId) {
        return taxationSysId == null || taxationSysId == 0L || taxationSysId == row.getLong("taxationsys.id");
    }

    private static boolean isAudited(DynamicObject row) {
        Object enable = row.get("enable");
        return "C".equals(row.getString("status")) && !(Boolean.FALSE.equals(enable) || "0".equals(enable));
    }

    private static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }
}
