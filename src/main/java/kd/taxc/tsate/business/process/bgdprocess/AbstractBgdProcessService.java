/*
 * Runs download tasks for a list of numbers (bgdNos) over a period. action casts the message,
 * builds a BgdDownloadTaskContext with initContext, and for the "download" action runs the step
 * from dowload. That step creates a download record in beforeAction, calls the subclass hook
 * channelDownload in doAction, and writes the record status through updateStatusByAction. The
 * context carries the record id, fail flag and message between these calls. action turns the fail
 * flag into the TaxResult.
 */
package kd.taxc.tsate.business.process.bgdprocess;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.msg.msgtype.TsateBgdDownloadTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateMsg;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.BgdDownloadTaskContext;
import kd.taxc.tsate.business.util.StatusChangeUtil;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * ClassName: AbstractBgdProcessService <br>
 */
public abstract class AbstractBgdProcessService implements IBgdProcess {

    private static final Log logger = LogFactory.getLog(AbstractBgdProcessService.class);

    /**
     * 执行任务并返回结果。
     */
    @Override
    public TaxResult action(TsateMsg msg) {

        // 转换msg
        TsateBgdDownloadTaskMsg taskMsg = (TsateBgdDownloadTaskMsg) msg;

        // step 获取参数
        String action = taskMsg.getAction();

        // 初始化任务上下文
        BgdDownloadTaskContext ctx = initContext(taskMsg);

        // Only "download" runs a step. Any other action, including null, leaves the context
        // untouched and yields a result with no failure set.
        if ("download".equals(action)) {// 下载
            dowload(ctx).action();
        }

        TaxResult r = new TaxResult();
        // Only failure is written to the result. On success the TaxResult keeps whatever its
        // constructor set.
        if (ctx.isTaskFail()) {
            r.setSuccess(false);
            r.setMessage(ctx.getTaskMsg());
        }
        return r;
    }

    @Override
    public Action dowload(BgdDownloadTaskContext ctx) {
        return new Action() {
            @Override
            protected void beforeAction() {
                // super beforeaction
                super.beforeAction();
                // 生成任务记录
                DynamicObject recordDyn = TsateDeclareRecordBusiness.assembleBgdDownloadRecord(ctx.getOrgId(), ctx.getSupplier(), ctx.getDateType(), ctx.getSsqq(), ctx.getSsqz(),
                        ctx.getBgdNos());
                // This new record's id is the one updateStatusByAction later updates.
                ctx.setTaskRecordId(recordDyn.getLong("id"));
            }

            @Override
            protected Object doAction() {
                // A channel exception is logged, marks the context failed with a traceid message,
                // and writes the FAIL status at once. afterAction then writes the status again
                // from the same context.
                try {
                    channelDownload(ctx);
                } catch (Exception e) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    ctx.setTaskFail(true);
                    String erro = ResManager.loadKDString("任务异常(traceid: %s)。", "AbstractBgdProcessService_1", "taxc-tsate-business", new Object[0]);
                    ctx.setTaskMsg(String.format(erro, RequestContext.get().getTraceId()));
                    // 异常后更新任务表
                    updateStatusByAction(ctx);
                }
                return null;
            }

            @Override
            protected void afterAction() {
                super.afterAction();
                updateStatusByAction(ctx);
            }
        };
    }

    @Override
    public Action refresh(BgdDownloadTaskContext ctx) {
        return null;
    }

    public void updateStatusByAction(BgdDownloadTaskContext ctx) {
        // A failed context always records FAIL. Otherwise the context derives the status from the
        // action it ran.
        ExecuteStatusEnum executeStatus = ctx.isTaskFail() ? ExecuteStatusEnum.FAIL : ctx.getExecuteStatusByAction();
        StringBuilder sb = new StringBuilder();
        // A null task message becomes empty detail text; appending null to a StringBuilder would
        // write the text "null".
        if (ctx.getTaskMsg() != null) {
            sb.append(ctx.getTaskMsg());
        }
        StatusChangeUtil.updateRecordStatusProxy(ctx.getTaskRecordId(), executeStatus.getCode(), sb, false);
    }

    public abstract void channelDownload(BgdDownloadTaskContext ctx);

    public abstract void channelRefresh(BgdDownloadTaskContext ctx);

    /**
     * 初始化上下文
     */
    protected BgdDownloadTaskContext initContext(TsateBgdDownloadTaskMsg taskMsg) {
        BgdDownloadTaskContext ctx = new BgdDownloadTaskContext();

        String action = taskMsg.getAction();
        Long orgId = taskMsg.getOrgId();
        String dateType = taskMsg.getDateType();
        Date ssqq = taskMsg.getSsqq();
        Date ssqz = taskMsg.getSsqz();
        List<String> bgdNos = taskMsg.getBgdNos();

        // For download, the context gets a fresh ArrayList copied from the message's numbers, and
        // a null list stays null. Other actions keep the list object returned by the getter.
        if ("download".equals(action)) {
            List<String> bgds = taskMsg.getBgdNos();
            if (bgds != null) {
                bgdNos = new ArrayList<>(bgds);
            }
        }

        ctx.setOrgId(orgId);// 组织
        ctx.setDateType(dateType);// 日期类型
        ctx.setSsqq(ssqq);
        ctx.setSsqz(ssqz);
        ctx.setSupplier(taskMsg.getSupplierEnum());
        ctx.setJgzt(taskMsg.getJgZt());// 结果状态
        ctx.setBgdNos(bgdNos);// 单号列表
        // Custom parameters from the message become the context's extension properties unchanged.
        ctx.setCustomExtProps(taskMsg.getCustomExtParams());// 扩展属性

        return ctx;
    }

    /**
     * 实时加载任务记录
     */
    protected DynamicObject loadTaskRecordRealtime(Long taskRecordId) {
        // Reads the current record from storage by id and returns null when nothing matches.
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,dimentionindex",
                new QFilter[] { new QFilter("id", "=", taskRecordId) });
        if (records != null && records.length > 0) {
            return records[0];
        }
        return null;
    }

}
