// Stand-in for the sister app's tax-org data service: reads bastax_taxorg from the store.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {

    public static TaxResult<DynamicObject> queryTaxcOrgByOrgId(Long orgId) {
        try {
            DynamicObject taxorg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "id,org,taxpayer,unifiedsocialcode",
                    new QFilter[]{new QFilter("org", "=", orgId)});
            return new TaxResult<>(true, "200", null, taxorg);
        } catch (RuntimeException e) {
            return new TaxResult<>(false, "500", e.getMessage(), null);
        }
    }
}
