/*
 * Collects the batch-level settings for the qxy sync from TsateCommonConfig parameters: the API
 * host, the app key and the app secret. The keys qxyappkey and qxyappsecret match the ones
 * FpyDeclareConfigSyncChannel reads from its data map.
 */
package kd.taxc.tsate.business.datasync.declareconfig.qxy;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.datasync.declareconfig.DeclareConfigDataGather;

public class QxyDeclareConfigDataGather extends DeclareConfigDataGather {


    @Override
    protected Map<String, Object> gatherOhterData() {
        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        String url = cfg.getPramSettingValue("qxy_api_host");
        String k = cfg.getPramSettingValue("qxy_app_key");
        String sec = cfg.getPramSettingValue("qxy_app_secret");
        Map<String, Object> map = new HashMap<>(8);
        map.put("qxyapihost",url);
        map.put("qxyappkey",k);
        map.put("qxyappsecret",sec);
        return map;
    }
}
