// Stand-in for the sister app's declare-pay service: writes the e-ticket number (dzsph) and the
// voucher number (yzpzxh) of paid items onto the matching bdtaxr_pay_record rows
// (same org and period, and the same zsxm/zspm where the item has them).
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class DeclarePayServiceHelper {

    /** Data: item id to the ids of the pay records written. */
    public static TaxResult<Map<String, Object>> setElectrictaxnoAndYspzno(List<Map<String, Object>> payInfos) {
        Map<String, Object> written = new HashMap<>(8);
        List<DynamicObject> records = new ArrayList<>();
        StringBuilder error = new StringBuilder();
        for (Map<String, Object> info : payInfos) {
            QFilter filter = new QFilter("org", "=", info.get("org"))
                    .and("skssqq", "=", info.get("skssqq")).and("skssqz", "=", info.get("skssqz"));
            for (String item : new String[]{"zsxm", "zspm"}) {
                Object id = info.get(item);
                if (id != null && ((Number) id).longValue() != 0L) {
                    filter.and(item, "=", id);
                }
            }
            DynamicObject[] matched = BusinessDataServiceHelper.load("bdtaxr_pay_record", "id,dzsph,yzpzxh", new QFilter[]{filter});
            if (matched.length == 0) {
                error.append(String.format(ResManager.loadKDString("%s未找到对应的缴款记录。", "DeclarePayServiceHelper_0",
                        "taxc-bdtaxr-common"), info.get("orgname"))).append(System.lineSeparator());
                continue;
            }
            List<Long> ids = new ArrayList<>();
            for (DynamicObject record : matched) {
                record.set("dzsph", info.get("dzsph"));
                record.set("yzpzxh", info.get("yzpzxh"));
                records.add(record);
                ids.add(record.getLong("id"));
            }
            written.put(String.valueOf(info.get("id")), ids);
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.update(records.toArray(new DynamicObject[0]));
        }
        return error.length() == 0 ? new TaxResult<>(true, "200", null, written)
                : new TaxResult<>(false, "404", error.toString(), written);
    }
}
