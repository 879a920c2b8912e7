// Stand-in for the sister app's tax-subject data service: reads tctb_tax_main from the store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {

    private static final String ENTITY = "tctb_tax_main";

    private static final String BANK_FIELDS = ",entryentity,entryentity.taxacct,entryentity.tripleaggrement,entryentity.bankorggan";
    private static final String ZZS_FIELDS = ",categoryentryentity,categoryentryentity.orgplace";
    private static final String QTSF_FIELDS = ",qtsfentity,qtsfentity.effectivestart,qtsfentity.effectiveend,"
            + "qtsfentity.taxperiod,qtsfentity.collectrate,qtsfentity.collectitem";

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return list(TaxcMainConstant.TAXC_ORG_MAIN_FILED + ",taxorgentry,taxorgentry.entry_unifiedsocialcode", new QFilter("orgid", "in", orgIds));
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        return first(list(TaxcMainConstant.TAXC_ORG_MAIN_FILED + BANK_FIELDS, new QFilter("orgid", "=", orgId)));
    }

    public static TaxResult<DynamicObject> queryTaxcMainByUnifiedsocialCode(String code) {
        return first(list(TaxcMainConstant.TAXC_ORG_MAIN_FILED, new QFilter("taxorg.unifiedsocialcode", "=", code)));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainZzsByOrgId(List<Long> orgIds) {
        return list(TaxcMainConstant.TAXC_ORG_MAIN_FILED + ZZS_FIELDS, new QFilter("orgid", "in", orgIds));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainQtsfByOrgId(List<Long> orgIds) {
        return list(TaxcMainConstant.TAXC_ORG_MAIN_FILED + QTSF_FIELDS, new QFilter("orgid", "in", orgIds));
    }

    private static TaxResult<List<DynamicObject>> list(String fields, QFilter filter) {
        try {
            DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, fields, new QFilter[]{filter});
            return new TaxResult<>(true, "200", null, new ArrayList<>(Arrays.asList(rows)));
        } catch (RuntimeException e) {
            return new TaxResult<>(false, "500", e.getMessage(), null);
        }
    }

    private static TaxResult<DynamicObject> first(TaxResult<List<DynamicObject>> rows) {
        DynamicObject row = rows.isSuccess() && !rows.getData().isEmpty() ? rows.getData().get(0) : null;
        return new TaxResult<>(rows.isSuccess(), rows.getCode(), rows.getMessage(), row);
    }
}
