/*
 * Runs a declaration task for one declaration main record. action turns the message into a
 * DelcareTaskContext, then starts a declaration, refreshes its status, or hands any other action
 * string to otherAction. The start and refresh Actions first read the record's current
 * declarestatus and call the subclass channel hooks only when that status allows it. Their
 * afterAction, and the other-action branch directly, pass the context to updateStatusAfterAction,
 * which writes the declare status and the task record's execute status from flags the channel left
 * in the context. A failure flagged in the context becomes a failed TaxResult carrying the context
 * message.
 */
package kd.taxc.tsate.business.process.declareprocess;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.tsate.business.msg.msgtype.TsateDelcareTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateMsg;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.DelcareTaskContext;
import kd.taxc.tsate.business.util.StatusChangeUtil;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * 申报流程抽象服务
 */
public abstract class AbstractDeclareProcessService implements IDeclareProcessService {

    /**
     * 执行申报
     *
     * @param msg
     * @return
     */
    @Override
    public TaxResult action(TsateMsg msg) {
        TsateDelcareTaskMsg taskMsg = (TsateDelcareTaskMsg) msg;
        DelcareTaskContext ctx = initContext(taskMsg);
        TaxResult result = new TaxResult();
        Object data = null;
        // For "declare" and "refresh" the Action's return value is discarded, so the result
        // carries no data; only the other-action branch sets data.
        if ("declare".equals(taskMsg.getAction())) {
            this.startDeclareTaskAction(ctx).action();
        } else if ("refresh".equals(taskMsg.getAction())) {
            this.refreshTaskStatusAction(ctx).action();
        } else {
            data = otherAction(ctx, taskMsg.getAction());
            // 处理其他操作以后要更新一下申报状态
            updateStatusAfterAction(ctx);
            result.setData(data);
        }
        // The result is marked failed only when the context was flagged; otherwise it is returned
        // as constructed.
        if (ctx.isTaskFail()) {
            result.setSuccess(false);
            result.setMessage(ctx.getTaskMsg());
        }
        return result;
    }

    protected Object otherAction(DelcareTaskContext ctx, String action) {
        return null;
    }

    protected DelcareTaskContext initContext(TsateDelcareTaskMsg msg) {
        DelcareTaskContext delcareTaskContext = new DelcareTaskContext();
        delcareTaskContext.setSbbid(msg.getSbbid());
        delcareTaskContext.setTaskRecordId(msg.getRecordId());
        delcareTaskContext.setSupplier(msg.getSupplierEnum());
        delcareTaskContext.setCustomExtParams(msg.getCustomExtParams());
        return delcareTaskContext;
    }

    /**
     * 任务后根据配置更新申报状态或任务执行状态
     * 
     * @param ctx
     */
    private void updateStatusAfterAction(DelcareTaskContext ctx) {
        // Two configurations exist. When the declare status is to be updated, the task record
        // status follows it: DECLARED gives SUCCESS, DECLAREFAILED gives FAIL with the context
        // message, and anything else gives PROCESSING. Otherwise the record takes the status the
        // channel put in the context, or PROCESSING if no task status was requested.
        if (ctx.isUpdateDeclareStatusAfterTask()) {
            // 修改申报状态
            updateDeclareStatus(ctx.getSbbid(), ctx.getUpdateDeclareStatusByAfterTask());

            // 根据申报状态更新任务状态
            if (ctx.getUpdateDeclareStatusByAfterTask() == DeclareStatusEnum.DECLARED) {
                updateDeclareRecordStatus(ctx.getTaskRecordId(), ExecuteStatusEnum.SUCCESS);
            } else if (ctx.getUpdateDeclareStatusByAfterTask() == DeclareStatusEnum.DECLAREFAILED) {
                updateDeclareRecordStatus(ctx.getTaskRecordId(), ExecuteStatusEnum.FAIL,
                    ctx.getTaskMsg());
            } else {
                updateDeclareRecordStatus(ctx.getTaskRecordId(), ExecuteStatusEnum.PROCESSING);
            }
        } else {
            if (ctx.isUpdateTaskRecordStatusOnlyAfterTask()) {
                // 根据任务结果更新任务状态
                updateDeclareRecordStatus(ctx.getTaskRecordId(), ctx.getUpdateTaskStatusByAfterTask(),
                    ctx.getTaskMsg());
            } else {
                updateDeclareRecordStatus(ctx.getTaskRecordId(), ExecuteStatusEnum.PROCESSING);
            }
        }
    }

    @Override
    public Action startDeclareTaskAction(final DelcareTaskContext ctx) {
        return new Action() {
            @Override
            protected Object doAction() {
                // A declaration is started only from EDITING or SUBMITTED. A null status, returned
                // when the query fails or finds no row, also skips the channel call, but
                // afterAction still runs the status update.
                DeclareStatusEnum declareStatus = queryDeclareStatusRealtime(ctx.getSbbid());
                if (declareStatus != DeclareStatusEnum.EDITING
                    && declareStatus != DeclareStatusEnum.SUBMITTED) {
                    return null;
                }
                channelStartDelcare(ctx);
                return null;
            }

            @Override
            protected void afterAction() {
                super.afterAction();
                updateStatusAfterAction(ctx);
            }
        };
    }

    @Override
    public Action refreshTaskStatusAction(final DelcareTaskContext ctx) {
        return new Action() {
            @Override
            protected Object doAction() {
                DeclareStatusEnum declareStatus = queryDeclareStatusRealtime(ctx.getSbbid());
                // Records already DECLARED or DECLAREFAILED are final and are not queried again. A
                // null status does not match either value, so the channel lookup still runs.
                if (declareStatus == DeclareStatusEnum.DECLARED
                    || declareStatus == DeclareStatusEnum.DECLAREFAILED) {
                    return null;
                }
                channelRetriveDelcareStatus(ctx);
                return null;
            }

            @Override
            protected void afterAction() {
                super.afterAction();
                updateStatusAfterAction(ctx);
            }
        };
    }

    private boolean updateDeclareRecordStatus(Long taskRecordId, ExecuteStatusEnum status) {
        return updateDeclareRecordStatus(taskRecordId, status, "");
    }

    private boolean updateDeclareRecordStatus(Long taskRecordId, ExecuteStatusEnum status,
        String failMsg) {
        // A null message is turned into an empty one before it is wrapped in the StringBuilder.
        return StatusChangeUtil.updateRecordStatusProxy(taskRecordId, status.getCode(),
            new StringBuilder(failMsg == null ? "" : failMsg), false);
    }

    private boolean updateDeclareStatus(Long sbbid, DeclareStatusEnum status) {
        return StatusChangeUtil.updateDeclareStatusProxy(sbbid + "", "declarestatus",
            status.getCode());
    }

    public abstract boolean channelStartDelcare(DelcareTaskContext ctx);

    public abstract DeclareStatusEnum channelRetriveDelcareStatus(DelcareTaskContext ctx);

    protected DeclareStatusEnum queryDeclareStatusRealtime(Long sbbid) {
        TaxResult<List<DynamicObject>> r = MultiDeclareDataServiceHelper
            .queryDeclareMainByIds(Collections.singletonList(sbbid));
        // Only the first returned row is read, since the query asks for a single id.
        if (r.isSuccess() && r.getData().size() > 0) {
            String status = r.getData().get(0).getString("declarestatus");
            return DeclareStatusEnum.valueOfCode(status);
        }
        return null;
    }

    protected DynamicObject queryTaskRecordRealtime(Long taskRecordId) {
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record",
            "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,dimentionindex",
            new QFilter[] {new QFilter("id", "=", taskRecordId)});
        if (records != null && records.length > 0) {
            return records[0];
        }
        return null;
    }

    protected DynamicObject[] queryZlsbTaskRecordRealtime(Long sbbid,
        ExecuteStatusEnum executeStatus) {
        // sbbid is compared as a string. With a null executeStatus, every task record of that
        // declaration is returned regardless of its status.
        QFilter q = new QFilter("sbbid", "=", sbbid + "");
        if (executeStatus != null) {
            q.and("executestatus", "=", executeStatus.getCode());
        }
        return BusinessDataServiceHelper.load("tsate_declare_record",
            "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,dimentionindex",
            new QFilter[] {q});
    }

}
