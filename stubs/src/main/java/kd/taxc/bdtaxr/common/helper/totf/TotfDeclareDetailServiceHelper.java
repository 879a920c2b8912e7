// Stand-in for the sister app's other-taxes declaration detail service: rows of the cultural
// undertaking fee return (entity totf_whsyjsf_dtb: sbbid, ewblxh, isshow).
package kd.taxc.bdtaxr.common.helper.totf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TotfDeclareDetailServiceHelper {

    public static TaxResult<List<Map<String, Object>>> getWhsyjsfDetailBySbbId(List<Long> sbbIds) {
        try {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("totf_whsyjsf_dtb", "sbbid,ewblxh,isshow",
                    new QFilter[]{new QFilter("sbbid", "in", sbbIds)})) {
                Map<String, Object> map = new HashMap<>(4);
                map.put("sbbid", row.getLong("sbbid"));
                map.put("ewblxh", row.getString("ewblxh"));
                Object isShow = row.get("isshow");
                map.put("isshow", Boolean.TRUE.equals(isShow) || "1".equals(isShow) || "true".equals(isShow) ? "1" : "0");
                rows.add(map);
            }
            return new TaxResult<>(true, "200", null, rows);
        } catch (RuntimeException e) {
            return new TaxResult<>(false, "500", e.getMessage(), null);
        }
    }
}
