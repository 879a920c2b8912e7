// Stand-in for the sister app's system-parameter utility. App parameters are rows of
// bos_app_parameter: appnumber, org, key, value.
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamUtil {

    /** The value of the app's parameter for the org, or null when unset. */
    public static Object getAppParameter(String appNumber, String key, long orgId) {
        QFilter filter = new QFilter("appnumber", "=", appNumber).and("key", "=", key).and("org", "=", orgId);
        DynamicObject row = QueryServiceHelper.queryOne("bos_app_parameter", "value", new QFilter[]{filter});
        return row == null ? null : row.get("value");
    }
}
