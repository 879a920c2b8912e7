/*
 * Compares the selected option of a tax bureau feedback popup before and after a change. Only when
 * the option differs does it send a tsate_fkxx_changed event as JSON to the notify subscription.
 * Both business data strings wrap the popup data as a nested JSON string under formData.
 */
package kd.taxc.tsate.business.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.PopupFromDataVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.SelectOptionVo;

/**
 * 税局反馈信息（弹窗选择项）变更时下发事件
 */
public class FKXXChangedEventBusiness {

    private static final Log logger = LogFactory.getLog(FKXXChangedEventBusiness.class);

    private static final String EVENT_SUBSCRIBE = "taxc_tsate_notify_event";

    private static final String EVENT_NUMBER = "tsate_fkxx_changed";

    /**
     * @param supplier 通道
     * @param oldBusinessData 变更前的 businessdata_tag：{"formData":"<PopupFromDataVo json>"}
     * @param newBusinessData 变更后的 businessdata_tag，为空表示反馈信息未变
     */
    public static void convertDataAndSendEvent(SupplierEnum supplier, String oldBusinessData, String newBusinessData) {
        try {
            PopupFromDataVo newData = toFormData(newBusinessData);
            // An empty new value means the feedback did not change, so nothing is sent.
            if (newData == null) {
                return;
            }
            PopupFromDataVo oldData = toFormData(oldBusinessData);
            // Missing old data is treated as no previous selection, so a first selection counts as
            // a change.
            SelectOptionVo oldNode = oldData == null ? null : oldData.getSelectNode();
            SelectOptionVo newNode = newData.getSelectNode();
            // Only the option code and value decide sameness, and other popup fields changing do
            // not trigger an event.
            if (sameOption(oldNode, newNode)) {
                return;
            }
            JSONObject evt = new JSONObject();
            evt.put("number", EVENT_NUMBER);
            evt.put("supplier", supplier == null ? null : supplier.getCode());
            evt.put("billno", newData.getNumber());
            evt.put("projectname", newData.getProjectName());
            evt.put("oldOption", oldNode);
            evt.put("newOption", newNode);
            evt.put("time", new Date());
            String payload = evt.toJSONString();
            logger.info("下发反馈信息变更事件-{}", payload);
            // The event is both logged and sent as the same JSON text.
            EventServiceHelper.triggerEventSubscribe(EVENT_SUBSCRIBE, payload);
        } catch (Exception e) {
            // Every failure, including malformed JSON and send errors, is logged and swallowed, so
            // the caller never sees an exception from this method.
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private static PopupFromDataVo toFormData(String businessData) {
        // Whitespace-only text is treated as empty.
        if (StringUtils.isEmpty(businessData) || StringUtils.isEmpty(businessData.trim())) {
            return null;
        }
        // The outer object is parsed first to get formData, which is itself JSON text and is
        // parsed again into PopupFromDataVo.
        String formData = JSON.parseObject(businessData).getString("formData");
        if (StringUtils.isEmpty(formData)) {
            return null;
        }
        return JSON.parseObject(formData, PopupFromDataVo.class);
    }

    private static boolean sameOption(SelectOptionVo a, SelectOptionVo b) {
        if (a == null || b == null) {
            // Two nulls count as the same, while exactly one null counts as a change.
            return a == b;
        }
        return Objects.equals(a.getOptionCode(), b.getOptionCode()) && Objects.equals(a.getOptionValue(), b.getOptionValue());
    }
}
