// Stand-in for the sister app's declare-main business: publishes the "declare main changed" event.
package kd.taxc.bdtaxr.business.tpo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;

public class DeclareMainTableBusiness {

    public static final String EVENT_NUMBER = "taxc_declare_main_change_event";

    public static void triggerDeclareMainEvent(List<Long> ids, List<DynamicObject> declares, ModelVersionEnum version,
                                               DeclareOperationEnum operation, String appId, Map<String, Object> extParams) {
        List<Map<String, Object>> states = new ArrayList<>();
        for (DynamicObject declare : declares) {
            Map<String, Object> state = new HashMap<>(8);
            state.put("id", declare.getLong("id"));
            state.put("billno", declare.getString("billno"));
            state.put("declarestatus", declare.getString("declarestatus"));
            state.put("paystatus", declare.getString("paystatus"));
            states.add(state);
        }
        Map<String, Object> payload = new HashMap<>(8);
        payload.put("ids", ids);
        payload.put("declares", states);
        payload.put("version", version == null ? null : version.getVersion());
        payload.put("operation", operation == null ? null : operation.getCode());
        payload.put("appId", appId);
        payload.put("ext", extParams);
        EventServiceHelper.triggerEventSubscribe(EVENT_NUMBER, JSON.toJSONString(payload));
    }
}
