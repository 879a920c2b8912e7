// Stand-in for the sister app's org-relation data service. Relations are rows of
// bos_org_biz_relation: fromorg (accounting org), toorg (tax org), isdefault.
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgRelationDataServiceHelper {

    /** Tax org id to its default accounting org id; tax orgs without one are absent. */
    public static Map<Long, Long> getDefaultAccountOrgByTaxOrgInAccountToTax(List<Long> taxOrgIds) {
        Map<Long, Long> result = new HashMap<>(8);
        QFilter filter = new QFilter("toorg", "in", taxOrgIds);
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz_relation", "fromorg,toorg,isdefault", new QFilter[]{filter})) {
            Object isDefault = row.get("isdefault");
            if (Boolean.TRUE.equals(isDefault) || "1".equals(isDefault) || "true".equals(isDefault)) {
                result.put(row.getLong("toorg"), row.getLong("fromorg"));
            }
        }
        return result;
    }
}
