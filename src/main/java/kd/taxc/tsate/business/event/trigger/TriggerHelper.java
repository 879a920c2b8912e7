/*
 * Builds the event trigger for a task record. It reads the record's "executetype" code, maps it to
 * an ExecuteTypeEnums and then to an EventTriggerEnum entry, and instantiates that entry's class.
 */
package kd.taxc.tsate.business.event.trigger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

public class TriggerHelper {

	private static Log logger = LogFactory.getLog(TriggerHelper.class);
	
	/**
	 * Returns null when the execute type has no registered trigger; otherwise it returns a fresh
	 * instance already holding the record and message, so notifyEvent can run at once.
	 */
	public static AbstractTsateTaskEventTrigger getTrigger(DynamicObject taskRecordDyn, String taskRecordMsg) {
		String executeType = taskRecordDyn.getString("executetype");
		AbstractTsateTaskEventTrigger trigger = getTrigger(executeType);
		if(trigger==null) {
			return null;
		}
		trigger.setTaskRecordMsg(taskRecordMsg);
		trigger.setTaskRecordDyn(taskRecordDyn);
		return trigger;
	}
	
	private static AbstractTsateTaskEventTrigger getTrigger(String executeTypeCode) {
		ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfExecuteType(executeTypeCode);
		EventTriggerEnum eventTriggerEnum = EventTriggerEnum.getEventTriggerEnum(executeType);
		if (eventTriggerEnum != null) {
			try {
				// Each call creates a new instance, so record state is not shared between
				// triggers. A class without a usable no-argument constructor is logged and yields
				// null.
				return (AbstractTsateTaskEventTrigger) eventTriggerEnum.getTriggerClass().newInstance();
			} catch (Exception e) {
				logger.error("初始化触发器失败-{}", executeType);
				return null;
			}
		}
		return null;
	}
}
