/*
 * Runs tax source download tasks in two steps, each an Action wrapped around a subclass channel
 * call. A "download" message starts a task: initContext copies org, tax type and tax source type
 * ids from the message, beforeAction creates the task record, channelDownload does the work and
 * afterAction writes the record status. A "refresh" message resumes a task: initContext reloads
 * the record and rebuilds the type ids and tax type from its stored JSON context. channelRefresh
 * then fetches results, and afterAction updates the status and compares the downloaded tax sources
 * with tax source bills, type by type. Exceptions from either channel call are caught and turned
 * into a failed context with a traceable message.
 */
package kd.taxc.tsate.business.process.taxsourceprocess;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.msg.msgtype.TsateMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateTaxsourceDownloadTaskMsg;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.TaxsourceDownloadTaskContext;
import kd.taxc.tsate.business.taxsource.TaxsourceBusiness;
import kd.taxc.tsate.business.util.StatusChangeUtil;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * Subclasses implement only channelDownload and channelRefresh; context building, record handling,
 * status writes and the follow-up comparison are shared here.
 */
public abstract class AbstractTaxsourceDownloadProcessService implements ITaxsourceDownloadProcess {
    private static final Log logger = LogFactory.getLog(AbstractTaxsourceDownloadProcessService.class);

    @Override
    public TaxResult action(TsateMsg msg) {
        TsateTaxsourceDownloadTaskMsg downloadMsg = (TsateTaxsourceDownloadTaskMsg)msg;
        TaxsourceDownloadTaskContext ctx = this.initContext(downloadMsg);
        TaxResult result = new TaxResult();
        // Only "download" and "refresh" are dispatched; any other action runs no Action and leaves
        // the result data unset.
        if("download".equals(downloadMsg.getAction())) {
            result.setData(this.dowload(ctx).action());
        }else if("refresh".equals(downloadMsg.getAction())) {
            result.setData(this.refresh(ctx).action());
        }
        //只需要针对任务失败设置一次result，后续的结果都可以在taskContext内查看
        if(ctx.isTaskFail()){
            // Only the success flag is cleared; the failure text stays in the context and reaches
            // the task record through afterAction.
            result.setSuccess(false);
        }
        return result;
    }

    @Override
    public Action dowload(TaxsourceDownloadTaskContext ctx) {
        return new Action() {

            @Override
            protected void beforeAction() {
                //创建记录
                Long orgId = ctx.getOrgId();
                DynamicObject recordDyn = TsateDeclareRecordBusiness.assembleTaxsourceDownloadRecord(orgId,ctx.getSupplier(),ctx.getTaxTypeId(),ctx.getTaxsourceTypeIds());
                // Refresh has no such hook: it reuses the record id that initContext takes from
                // the message, so that record must already exist.
                ctx.setTaskRecordId(recordDyn.getLong("id"));
            }

            @Override
            protected Object doAction() {
                try {
                    // On an exception the context is marked failed with status FAIL and a message
                    // carrying the request trace id, and null becomes the Action's data.
                    return channelDownload(ctx);
                } catch (Exception e) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    ctx.setTaskFail(true);
                    ctx.setStatusAfterTask(ExecuteStatusEnum.FAIL);
                    String erro = "任务执行异常(traceid-%s)";
                    ctx.setTaskMsg(String.format(erro, RequestContext.get().getTraceId()));
                    return null;
                }
            }

            @Override
            protected void afterAction() {
                super.afterAction();
                // The status is written only when the context asks for it;
                // updateDeclareRecordStatus logs its own exceptions and returns false, so a failed
                // write does not stop afterAction.
                if(ctx.needUpdateStatusAfterTask()) {
                    updateDeclareRecordStatus(ctx.getTaskRecordId(),ctx.getStatusAfterTask(),ctx.getTaskMsg());
                }
            }
        };
    }

    @Override
    public Action refresh(TaxsourceDownloadTaskContext ctx) {
        return new Action() {
            @Override
            protected Object doAction() {
                try {
                    return channelRefresh(ctx);
                } catch (Exception e) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    ctx.setTaskFail(true);
                    ctx.setStatusAfterTask(ExecuteStatusEnum.FAIL);
                    String erro = "任务执行异常(traceid-%s)";
                    ctx.setTaskMsg(String.format(erro, RequestContext.get().getTraceId()));
                    return null;
                }
            }

            @Override
            protected void afterAction() {
                super.afterAction();
                if(ctx.needUpdateStatusAfterTask()) {
                    updateDeclareRecordStatus(ctx.getTaskRecordId(),ctx.getStatusAfterTask(),ctx.getTaskMsg());
                }
                // The comparison runs after the status write and inside its own try, so an error
                // here neither blocks the status update nor escapes afterAction.
                try{
                    // Primary keys are read back from the context property
                    // CUSTOMPROP_DOWNLOAD_IDS; a missing or empty list skips the comparison.
                    List<Long> downloadPks = (List<Long>)ctx.getCustomExtProp(TaxsourceDownloadTaskContext.CUSTOMPROP_DOWNLOAD_IDS);
                    if(downloadPks!=null && downloadPks.size() > 0){
                        //根据pk查询对应的税源类型
                        DynamicObjectCollection downloadDyns = QueryServiceHelper.query("tsate_taxsource", "id,taxsourcetype.id",new QFilter[]{new QFilter("id", "in", downloadPks)});
                        // Example: ids 11, 12 and 13, where 11 and 13 have type A and 12 has type
                        // B, form two groups, so diffWithTaxsourceBillAndSave runs once with [11,
                        // 13] for A and once with [12] for B. Ids the query does not find are not
                        // compared.
                        Map<Long, List<DynamicObject>> groupByTaxsourceType = downloadDyns.stream().collect(Collectors.groupingBy(dyn -> dyn.getLong("taxsourcetype.id")));
                        //按照税源类型分组对比
                        for(Map.Entry<Long,List<DynamicObject>> entry : groupByTaxsourceType.entrySet()){
                            Long taxsourceTypeId = entry.getKey();
                            List<DynamicObject> groupDownloadDyns = entry.getValue();
                            List<Long> groupPks = groupDownloadDyns.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
                            //对当前分组的主键进行对比
                            TaxSourceTypeEnum taxSourceTypeEnum = TaxSourceTypeEnum.valueOfId(taxsourceTypeId);
                            // Each group is compared against the enum value resolved from its own
                            // type id, with the "compare" argument.
                            TaxsourceBusiness.diffWithTaxsourceBillAndSave(groupPks, taxSourceTypeEnum, "compare");
                        }
                    }
                }catch (Exception e){
                    //自动比对失败，捕获错误，不影响正常业务
                    logger.error("自动比对失败，但不影响税源下载");
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        };
    }

    /**
     * 通道执行下载方法，建议catch到异常后重新抛出，以方便主方案catch
     */
    protected abstract Object channelDownload(TaxsourceDownloadTaskContext ctx);

    /**
     * 通道执行获取结果
     */
    protected abstract Object channelRefresh(TaxsourceDownloadTaskContext ctx);

    //根据任务类型解析任务上下文，通过TaxsourceDownloadTaskContext封装
    protected TaxsourceDownloadTaskContext initContext(TsateTaxsourceDownloadTaskMsg msg){
        TaxsourceDownloadTaskContext ctx = new TaxsourceDownloadTaskContext();
        // For download every value comes straight from the message; for refresh only the record id
        // does, and the rest is read back from the stored record's taskcontext_tag.
        if("download".equals(msg.getAction())) {
            ctx.setTaxsourceTypeIds(msg.getTaxsourceTypeIds());
            ctx.setTaxTypeId(msg.getTaxtypeId());
            ctx.setOrgId(msg.getOrgId());
        }else if("refresh".equals(msg.getAction())) {
            //获取任务记录id
            ctx.setTaskRecordId(msg.getRecordId());
            Long recordId = msg.getRecordId();
            //准备数据
            DynamicObject recordDyn = queryTaskRecordRealtime(recordId);
            ctx.setOrgId(recordDyn.getLong("org.id"));
            String taskContextStr = recordDyn.getString("taskcontext_tag");
            // The stored JSON context is optional; when it is empty the type ids and tax type stay
            // unset.
            if(StringUtils.isNotEmpty(taskContextStr)){
                JSONObject ctxJson = JSON.parseObject(taskContextStr);
                if(ctxJson!=null){
                    //税源类型列表
                    JSONArray taxsourceTypeIds = ctxJson.getJSONArray("taxsourcetypeids");
                    List<Long> taxsourceTypeIdList = new ArrayList<>(4);
                    if(taxsourceTypeIds!=null){
                        for(Object item : taxsourceTypeIds){
                            Long sourceId = (Long) item;
                            taxsourceTypeIdList.add(sourceId);
                        }
                    }else{
                        Long taxsourceTypeId = ctxJson.getLong("taxsourcetypeid");
                        if(taxsourceTypeId != null){
                            taxsourceTypeIdList.add(taxsourceTypeId);
                        }
                    }
                    ctx.setTaxsourceTypeIds(taxsourceTypeIdList);
                    //税种ID
                    Long taxtypeId = ctxJson.getLong("taxtypeid");
                    ctx.setTaxTypeId(taxtypeId);
                }
            }
        }
        //设置厂商信息
        ctx.setSupplier(msg.getSupplierEnum());
        //加载主税务机关
        TaxmainDomain taxmainData = new TaxmainDomain();
        //加载多税务机关的信用代码字段
        taxmainData.setQueryFileds(taxmainData.getQueryFileds() + ",taxorgentry.entry_unifiedsocialcode");
        // For download and refresh the org id is set by this point, from the message or from the
        // record, and tax main data is loaded for that one org.
        taxmainData.loadByOrgIds(Collections.singletonList(ctx.getOrgId()));
        ctx.setTaxmainData(taxmainData);
        return ctx;
    }

    //实时查询任务记录
    protected DynamicObject queryTaskRecordRealtime(Long taskRecordId){
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log,dimentionindex,taskcontext_tag",
                new QFilter[]{new QFilter("id", "=", taskRecordId)});
        if(records!=null && records.length > 0){
            return records[0];
        }
        return null;
    }

    /**
     * A null failMsg becomes an empty builder, and any exception from the status proxy is logged
     * and reported as false rather than thrown.
     */
    private boolean updateDeclareRecordStatus(Long taskRecordId, ExecuteStatusEnum status, String failMsg){
        try {
            StringBuilder sb = new StringBuilder();
            if(failMsg!=null) {
                sb.append(failMsg);
            }
            return StatusChangeUtil.updateRecordStatusProxy(taskRecordId, status.getCode(), sb, false);
        }catch (Exception e){
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return false;
    }

}
