// Stand-in for the sister app's declare-main service: copies 2.0 declaration mains (tcvat_nsrxx)
// into 3.0 ones (tpo_declare_main_tsc), linked by the 3.0 field model2id.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class DeclareMainServiceHelper {

    private static final String MODEL2 = "tcvat_nsrxx";
    private static final String MODEL3 = "tpo_declare_main_tsc";
    private static final String[] SAME_FIELDS = {"billno", "billstatus", "org", "nsrmc", "nsrsbh", "skssqq", "skssqz",
            "declarestatus", "paystatus", "paytype", "paydate", "payer", "declarer", "sbrq", "declaredate", "bqybtse",
            "nsrtype", "versiontype", "taxsystem", "taxauthority", "datatype", "riskcontent"};

    public static TaxResult<List<DynamicObject>> syncModel2DataToModel3(List<Long> ids, String appId) {
        try {
            List<DynamicObject> targets = new ArrayList<>();
            for (DynamicObject source : BusinessDataServiceHelper.load(MODEL2, "id,type,declaretype," + String.join(",", SAME_FIELDS),
                    new QFilter[]{new QFilter("id", "in", ids)})) {
                DynamicObject existing = QueryServiceHelper.queryOne(MODEL3, "id", new QFilter[]{new QFilter("model2id", "=", source.getLong("id"))});
                DynamicObject target = existing == null ? BusinessDataServiceHelper.newDynamicObject(MODEL3)
                        : BusinessDataServiceHelper.loadSingle(existing.get("id"), MODEL3);
                for (String field : SAME_FIELDS) {
                    target.set(field, source.get(field));
                }
                target.set("templatetype", source.get("type"));
                target.set("declaremethod", source.get("declaretype"));
                target.set("model2id", source.getLong("id"));
                targets.add(target);
            }
            SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
            return new TaxResult<>(true, "200", null, targets);
        } catch (RuntimeException e) {
            return new TaxResult<>(false, "500", e.getMessage(), null);
        }
    }
}
