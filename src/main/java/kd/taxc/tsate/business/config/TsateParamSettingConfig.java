/*
 * Reads one parameter by key from tsate_param_setting, querying on every call with no caching; a
 * matching record's value is obtained through TsateParamSettingUtil, and no match gives null.
 */
package kd.taxc.tsate.business.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;

public class TsateParamSettingConfig implements ITsateParamSettingConfig {

    @Override
    public String getPramSettingValue(String key) {
        QFilter filter = new QFilter("key", "=", key);
        DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "id,key,value,type", new QFilter[]{filter});
        if (obj != null) {
            return TsateParamSettingUtil.getValue(obj);
        }
        return null;
    }
}
