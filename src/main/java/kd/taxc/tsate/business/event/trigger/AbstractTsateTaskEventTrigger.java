/*
 * Publishes a task-record event when the record's stored trigger configuration allows it.
 * notifyEvent reads the "eventTrigger" entry from the record's "taskcontext_tag" JSON into an
 * EventTriggerInfo. It asks the subclass's checkTriggerRule whether to fire, builds the event with
 * generateEvent, and sends its string form to the "taxc_tsate_notify_event" subscription.
 * setTaskRecordDyn must be called before notifyEvent, because the context is read from that
 * record.
 */
package kd.taxc.tsate.business.event.trigger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.business.event.tsate.event.TsateEvent;

public abstract class AbstractTsateTaskEventTrigger implements IEventTrigger {
	private static Log logger = LogFactory.getLog(AbstractTsateTaskEventTrigger.class);
	
	private DynamicObject taskRecordDyn;
	private String taskRecordMsg;

	@Override
	public void notifyEvent() {
		EventTriggerInfo triggerInfo = getEventTriggerInfo();
		// A missing or unparseable configuration means nothing is sent, so records without trigger
		// settings pass silently.
		if (triggerInfo == null) {
			logger.info("triggerInfo 为空，不下发事件");
			return;
		}
		if (checkTriggerRule(triggerInfo)) {
			// 生成事件对象，调用事件发布接口
			TsateEvent evt = generateEvent(triggerInfo);
			logger.info("下发事件通知-{}", evt.toEventString());
			EventServiceHelper.triggerEventSubscribe("taxc_tsate_notify_event", evt.toEventString());
		}
	}
	
	/**
	 * Parses in two stages because "eventTrigger" is read back as a string and parsed again. Each
	 * parse failure is logged with the whole context and yields null instead of throwing.
	 */
	private EventTriggerInfo getEventTriggerInfo() {
		String context = taskRecordDyn.getString("taskcontext_tag");
		if(StringUtils.isEmpty(context)) {
			return null;
		}
		JSONObject json = null;
		try {
			json = JSON.parseObject(context);
		} catch (Exception e) {
			logger.error("json字符串转换异常-{}", context);
			return null;
		}
		JSONObject eventTriggerJson = null;
		try {
			eventTriggerJson = JSON.parseObject(json.getString("eventTrigger"));
		} catch (Exception e) {
			logger.error("json字符串转换异常-{}", context);
			return null;
		}
		// A context without an "eventTrigger" key ends here as null, so no event is attempted.
		if (eventTriggerJson == null) {
			return null;
		}
		EventTriggerInfo eventTriggerInfo = new EventTriggerInfo();
		eventTriggerInfo.setTriggerRule(eventTriggerJson.getString("triggerRule"));
		// The JSON key "triggerNumber" supplies the event number.
		eventTriggerInfo.setEventNumber(eventTriggerJson.getString("triggerNumber"));
		eventTriggerInfo.setCustomParams(eventTriggerJson.getString("customParams"));
		return eventTriggerInfo;
	}

	public String getTaskRecordMsg() {
		return taskRecordMsg;
	}

	public void setTaskRecordMsg(String taskRecordMsg) {
		this.taskRecordMsg = taskRecordMsg;
	}

	public DynamicObject getTaskRecordDyn() {
		return taskRecordDyn;
	}

	public void setTaskRecordDyn(DynamicObject taskRecordDyn) {
		this.taskRecordDyn = taskRecordDyn;
	}

	/**
	 * 通知规则检查
	 * 
	 * @param triggerInfo
	 * @return
	 */
	protected abstract boolean checkTriggerRule(EventTriggerInfo triggerInfo);

	/**
	 * 生成事件
	 * 
	 * @param triggerInfo
	 * @return
	 */
	protected abstract TsateEvent generateEvent(EventTriggerInfo triggerInfo);

}
