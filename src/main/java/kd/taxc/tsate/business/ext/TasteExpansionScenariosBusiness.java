/*
 * Gathers declaration data from the extension point
 * taxc.tsate.business.directdeclare.collectiondata. Each returned map is merged into one map, and
 * later maps overwrite earlier values for the same key. Any exception is logged and the maps
 * merged so far are returned, so callers can receive an empty or partial map but not an exception.
 */
package kd.taxc.tsate.business.ext;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.sdk.taxc.tsate.extpoint.declare.CollectionDeclareDataService;
import kd.sdk.taxc.tsate.extpoint.declare.ICollectionDeclareDataService;

public class TasteExpansionScenariosBusiness {

    private static Log logger = LogFactory.getLog(TasteExpansionScenariosBusiness.class);

    public static Map<String, Object> executeDeclareCollectionDataExt(Map<String, Object> requestParam) {
        Map<String, Object> collectionData = new HashMap<>(16);

        logger.info("collectionDeclareData begin declareParam={}", JSON.toJSONString(requestParam));
        try {
            // 执行服务端服务扩展
            PluginProxy<ICollectionDeclareDataService> pluginProxy = PluginProxy.create(new CollectionDeclareDataService(),
                    ICollectionDeclareDataService.class, "taxc.tsate.business.directdeclare.collectiondata");
            List<Map<String, Object>> allExtDeclareData = pluginProxy.callReplace(service -> service.collectionDeclareData(requestParam));
            allExtDeclareData.forEach(data -> collectionData.putAll(data));
        } catch (Exception e) {
            logger.error("executeDeclareCollectionDataExt error={}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return collectionData;
    }
}
