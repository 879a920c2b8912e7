package kd.taxc.tsate.business.event.trigger;

/**
 * 事件触发器
 */
public interface IEventTrigger {
	
	/**
	 * 事件通知
	 */
	void notifyEvent();
	
}
