/*
 * Shared status helpers for direct-channel tasks. One writes a field of a declaration main form,
 * and another updates a task record and fires its event trigger. valueOfCode turns a channel
 * status code into ExecuteStatusEnum, and the process classes use it to read every response.
 */
package kd.taxc.tsate.msmessage.util;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.event.trigger.AbstractTsateTaskEventTrigger;
import kd.taxc.tsate.business.event.trigger.TriggerHelper;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * 直连任务的申报状态与任务记录状态更新，StatusChangeUtil 按类名调用
 */
public class DirectDeclareLogUtils {

    private static final Log logger = LogFactory.getLog(DirectDeclareLogUtils.class);

    /**
     * 更新申报表的状态字段
     *
     * @param sbbid      申报表id
     * @param updateType 更新的字段，如 declarestatus
     * @param status     状态值
     */
    public Boolean updateDeclareStatus(String sbbid, String updateType, String status) {
        // sbbid must be numeric, since Long.valueOf throws on other text; a missing form only logs
        // and returns false.
        DynamicObject declare = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(Long.valueOf(sbbid));
        if (declare == null) {
            logger.info("未找到申报表，申报表id-{}", sbbid);
            return false;
        }
        declare.set(updateType, status);
        DeclarationMainFormBusniess.updateSingleDeclareMainTable(declare, DeclareOperationEnum.DIRECTDECLARE);
        return true;
    }

    /**
     * 更新任务记录状态；失败日志在失败时写入，alwaysLog 为 true 时总是写入。记录带事件触发器时按新状态通知事件
     */
    public static Boolean updateTaskRecordStatus(Long recordId, String executeStatus, StringBuilder failedLog, Boolean alwaysLog) {
        ExecuteStatusEnum status = valueOfCode(executeStatus);
        // For example, a FAIL code with a non-null log writes the log, while a SUCCESS code writes
        // it only when alwaysLog is TRUE. A null alwaysLog counts as false.
        boolean writeLog = failedLog != null && (Boolean.TRUE.equals(alwaysLog) || status == ExecuteStatusEnum.FAIL);
        TsateDeclareRecordBusiness.updateRecord(recordId, writeLog ? failedLog.toString() : null, null, status);
        // The record is re-read after the update, so the trigger is built from the record carrying
        // the new status.
        AbstractTsateTaskEventTrigger trigger = TriggerHelper.getTrigger(TsateDeclareRecordBusiness.getRecordById(recordId), failedLog == null ? null : failedLog.toString());
        if (trigger != null) {
            trigger.notifyEvent();
        }
        return true;
    }

    /**
     * 按编码取执行状态，未知编码返回null
     */
    public static ExecuteStatusEnum valueOfCode(String code) {
        // Does a linear search over the enum values; a null or unknown code yields null, which
        // callers must handle.
        return Arrays.stream(ExecuteStatusEnum.values()).filter(s -> s.getCode().equals(code)).findFirst().orElse(null);
    }
}
