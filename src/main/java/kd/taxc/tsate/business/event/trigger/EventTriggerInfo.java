/*
 * Holds the trigger rule, event number and custom parameters read from a task record's
 * "eventTrigger" JSON.
 */
package kd.taxc.tsate.business.event.trigger;

public class EventTriggerInfo {
	private String eventNumber;
	/**
	 * The raw rule text; each subclass's checkTriggerRule parses it in its own format.
	 */
	private String triggerRule;
	private String customParams;

	public String getEventNumber() {
		return eventNumber;
	}

	public void setEventNumber(String eventNumber) {
		this.eventNumber = eventNumber;
	}

	public String getTriggerRule() {
		return triggerRule;
	}

	public void setTriggerRule(String triggerRule) {
		this.triggerRule = triggerRule;
	}

	public String getCustomParams() {
		return customParams;
	}

	public void setCustomParams(String customParams) {
		this.customParams = customParams;
	}

	
}
