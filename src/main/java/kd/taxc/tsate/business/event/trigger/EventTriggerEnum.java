/*
 * Links each execute type to the trigger class that handles its events; TriggerHelper instantiates
 * the class found here by reflection.
 */
package kd.taxc.tsate.business.event.trigger;

import kd.taxc.tsate.business.event.trigger.qcxz.QcxzTrigger;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

public enum EventTriggerEnum {
	QCXZ(ExecuteTypeEnums.QCXZ, QcxzTrigger.class),
	;	
	
	private ExecuteTypeEnums executeTypeEnums;
	
	// 触发器扩展类
	private Class triggerClass;
	
	EventTriggerEnum(ExecuteTypeEnums executeTypeEnums, Class triggerClass) {
		this.executeTypeEnums = executeTypeEnums;
		this.triggerClass = triggerClass;
	}

	public ExecuteTypeEnums getExecuteTypeEnums() {
		return executeTypeEnums;
	}

	public Class getTriggerClass() {
		return triggerClass;
	}

	/**
	 * Compares constants by identity and returns null when no entry matches, including for a null
	 * execute type.
	 */
	public static EventTriggerEnum getEventTriggerEnum(ExecuteTypeEnums executeTypeEnums) {
		for(EventTriggerEnum eventTriggerEnum : EventTriggerEnum.values()) {
			if(eventTriggerEnum.getExecuteTypeEnums()==executeTypeEnums) {
				return eventTriggerEnum;
			}
		}
		return null;
	}
}
