/*
 * Fires download events only for the execute statuses listed in the rule, and builds an event
 * carrying the record id, status, message, current time and custom parameters.
 */
package kd.taxc.tsate.business.event.trigger.qcxz;

import java.util.Date;

import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.business.event.tsate.event.TsateEvent;
import kd.taxc.bdtaxr.business.event.tsate.event.TsateQcDownloadEvent;
import kd.taxc.tsate.business.event.trigger.AbstractTsateTaskEventTrigger;
import kd.taxc.tsate.business.event.trigger.EventTriggerInfo;

/**
 * 期初下载触发器
 */
public class QcxzTrigger extends AbstractTsateTaskEventTrigger {

	@Override
	protected boolean checkTriggerRule(EventTriggerInfo triggerInfo) {
		String triggerRule = triggerInfo.getTriggerRule();
		if (StringUtils.isEmpty(triggerRule)) {
			return false;
		}
		// Accepts only rules shaped like "point(executestatus:a,b)"; any other form never fires.
		if (!triggerRule.startsWith("point(executestatus:") || !triggerRule.endsWith(")")) {
			return false;
		}
		// Takes the text between the first colon and the last parenthesis and splits it on commas.
		// With "point(executestatus:a,b)" a record status of "b" fires; values are compared
		// exactly with no trimming, so "a, b" would not match "b".
		String executeStatus = triggerRule.substring(triggerRule.indexOf(":") + 1, triggerRule.lastIndexOf(")"));
		String[] triggerExecuteStatusArr = executeStatus.split(",");
		String status = getTaskRecordDyn().getString("executestatus");
		for (String triggerStatus : triggerExecuteStatusArr) {
			if (triggerStatus.equals(status)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected TsateEvent generateEvent(EventTriggerInfo triggerInfo) {
		TsateQcDownloadEvent event = new TsateQcDownloadEvent();
		event.setNumber(triggerInfo.getEventNumber());
		event.setDeclareRecordId(getTaskRecordDyn().getLong("id"));
		event.setExecuteMsg(getTaskRecordMsg());
		event.setExecuteStatus(getTaskRecordDyn().getString("executestatus"));
		// The timestamp is when the event is generated, not when the task ran.
		event.setTime(new Date());
		event.setCustomParams(triggerInfo.getCustomParams());
		return event;
	}

}
