package kd.taxc.tsate.business.event.trigger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.business.event.tsate.event.TsateEvent;

/**
 * 事件生成器
 */
public interface IEventGeneretor {
	
	/**
	 * 生成事件
	 * 
	 * @param taskRecordDyn
	 * @return
	 */
	TsateEvent generateEvent(DynamicObject taskRecordDyn);
	
}
