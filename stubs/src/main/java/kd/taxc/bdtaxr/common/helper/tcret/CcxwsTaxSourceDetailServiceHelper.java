// Stand-in for the sister app's property/land tax-source service. Tax sources are rows of
// tdm_fcs_basic_info ("fcs") or tdm_cztdsys_basic_info ("cztdsys") with org, status "C" and, when
// set, the tax office (taxoffice) and validity (startdate, enddate).
package kd.taxc.bdtaxr.common.helper.tcret;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class CcxwsTaxSourceDetailServiceHelper {

    /** Ids of the orgs' audited tax sources of the category valid on the declare date under the tax office. */
    public static TaxResult<List<Object>> queryFcsIdsByDeclareDate(List<Long> orgIds, Date declareDate, String category, Long taxAuthorityId) {
        String entity = "fcs".equals(category) ? "tdm_fcs_basic_info" : "cztdsys".equals(category) ? "tdm_cztdsys_basic_info" : null;
        if (entity == null) {
            return new TaxResult<>(false, "400", ResManager.loadKDString("不支持的税源类别。", "CcxwsTaxSourceDetailServiceHelper_0", "taxc-bdtaxr-common"), null);
        }
        try {
            List<Object> ids = new ArrayList<>();
            QFilter filter = new QFilter("org", "in", orgIds).and("status", "=", "C");
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,taxoffice,startdate,enddate", new QFilter[]{filter})) {
                long office = row.getLong("taxoffice");
                Date start = row.getDate("startdate");
                Date end = row.getDate("enddate");
                boolean officeMatch = taxAuthorityId == null || office == 0L || office == taxAuthorityId;
                boolean valid = declareDate == null || (start == null || !start.after(declareDate)) && (end == null || !end.before(declareDate));
                if (officeMatch && valid) {
                    ids.add(row.getLong("id"));
                }
            }
            return new TaxResult<>(true, "200", null, ids);
        } catch (RuntimeException e) {
            return new TaxResult<>(false, "500", e.getMessage(), null);
        }
    }
}
