/*
 * Routes a personal ybss task message to an Action and reports the outcome as a TaxResult. action
 * casts the message and builds a PersonalYbssTaskContext holding the business id, org, tax period,
 * supplier and loaded tax main data. It then runs either the declare Action or the Action a
 * subclass returns from otherAction. The declare Action creates a declare record in beforeAction,
 * delegates the channel work to the subclass through channelStartDelcare, and in afterAction
 * writes the record status the context asks for. The hooks share state only through the context:
 * record id, failure flag, message and after-task status.
 */
package kd.taxc.tsate.business.process.personalybssprocess;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.msg.msgtype.TsateMsg;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalYbssTaskMsg;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.PersonalYbssTaskContext;
import kd.taxc.tsate.business.util.StatusChangeUtil;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.dto.MessageSend;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * Subclasses supply only the channel call (channelStartDelcare) and, optionally, extra actions
 * through otherAction; dispatch, record creation and status updates stay here.
 */
public abstract class AbstractPesonalYbssProcessService implements IPersonalYbssProcess {
    private static final Log logger = LogFactory.getLog(AbstractPesonalYbssProcessService.class);

    @Override
    public TaxResult action(TsateMsg msg) {
        // The cast requires a TsatePersonalYbssTaskMsg; any other TsateMsg type throws
        // ClassCastException.
        TsatePersonalYbssTaskMsg ybssMsg = (TsatePersonalYbssTaskMsg)msg;
        PersonalYbssTaskContext ctx = initContext(ybssMsg);
        TaxResult result = new TaxResult();
        if("declare".equals(ybssMsg.getAction())) {
            // The Action's return value becomes the result data; when doAction catches an
            // exception this is null and the failure is reported below.
            result.setData(this.startDeclareTaskAction(ctx).action());
        }else{
            Action other = otherAction(ctx, ybssMsg.getAction());
            // An action the subclass does not handle fails the task instead of being called.
            if (other == null) {
                ctx.setTaskFail(true);
                ctx.setTaskMsg(ResManager.loadKDString("不支持的操作：%s", "AbstractPesonalYbssProcessService_0", "taxc-tsate-business", ybssMsg.getAction()));
            } else {
                result.setData(other.action());
            }
        }
        //只需要针对任务失败设置一次result，后续的结果都可以在taskContext内查看
        if(ctx.isTaskFail()){
            // Both the unsupported-action branch and a caught channel exception reach here, so the
            // message comes from the context in either case.
            result.setSuccess(false);
            result.setMessage(ctx.getTaskMsg());
        }
        return result;
    }

    /**
     * Hook for actions other than "declare"; returning null, as this default does, makes action()
     * fail the task with an unsupported-operation message.
     */
    protected Action otherAction(PersonalYbssTaskContext ctx,String action){
        return null;
    }

    //根据任务类型初始化任务上下文
    protected PersonalYbssTaskContext initContext(TsatePersonalYbssTaskMsg msg){
        PersonalYbssTaskContext ctx = new PersonalYbssTaskContext();
        // Only declare and verifyPerson messages have their business id, org and tax period
        // copied; for other actions these context fields stay unset unless an override fills them.
        if("declare".equals(msg.getAction()) || "verifyPerson".equals(msg.getAction())) {
            ctx.setBusinessId(msg.getBusinessId());
            ctx.setOrgId(msg.getOrgId());
            ctx.setSkssqq(msg.getSkssqq());
            ctx.setSkssqz(msg.getSkssqz());
        }
        ctx.setSupplier(msg.getSupplierEnum());
        //加载主税务机关
        TaxmainDomain taxmainData = new TaxmainDomain();
        //加载多税务机关的信用代码字段
        taxmainData.setQueryFileds(taxmainData.getQueryFileds() + ",taxorgentry.entry_unifiedsocialcode");
        taxmainData.loadByOrgIds(Collections.singletonList(ctx.getOrgId()));
        ctx.setTaxmainData(taxmainData);
        return ctx;
    }

    /**
     * Runs only when the context asks for an after-task update; SUCCESS and FAIL are written as
     * such, FAIL with the task message as failure text, and any other status is written as
     * PROCESSING.
     */
    private void updateStatusAfterAction(PersonalYbssTaskContext ctx){
        if(ctx.isUpdateTaskStatusByAfterTask()) {
            //按任务结束后的状态更新任务记录状态
            if(ctx.getUpdateTaskStatusByAfterTask() == ExecuteStatusEnum.SUCCESS){
                updateDeclareRecordStatus(ctx.getTaskRecordId(),ExecuteStatusEnum.SUCCESS);
            }
            else if(ctx.getUpdateTaskStatusByAfterTask() == ExecuteStatusEnum.FAIL) {
                updateDeclareRecordStatus(ctx.getTaskRecordId(),ExecuteStatusEnum.FAIL,ctx.getTaskMsg());
            }else {
                updateDeclareRecordStatus(ctx.getTaskRecordId(),ExecuteStatusEnum.PROCESSING);
            }
        }
    }

    @Override
    public Action startDeclareTaskAction(PersonalYbssTaskContext ctx) {
        return new Action() {
            @Override
            protected Object doAction() {
                try {
                    // A channel exception is logged, the task is marked failed, the record is
                    // flagged for a FAIL update in afterAction, and the message carries the
                    // request trace id so the log entry can be found.
                    return channelStartDelcare(ctx);
                } catch (Exception e) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    ctx.setTaskFail(true);
                    ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.FAIL);
                    String erro = "任务执行异常(traceid-%s)";
                    ctx.setTaskMsg(String.format(erro, RequestContext.get().getTraceId()));
                    return null;
                }
            }

            @Override
            protected void beforeAction() {
                //创建申报记录
                Long orgId = ctx.getOrgId();
                // The business id must be numeric, since it goes through Long.parseLong; a
                // non-numeric id throws NumberFormatException from this hook, outside doAction's
                // catch.
                DynamicObject recordDyn = TsateDeclareRecordBusiness.assemblePersonalYbssRecord(orgId, ctx.getSupplier(), Collections.singletonList(Long.parseLong(ctx.getBusinessId())));
                // updateStatusAfterAction later writes to this record id, so this hook has to run
                // before afterAction.
                ctx.setTaskRecordId(recordDyn.getLong("id"));
            }

            @Override
            protected void afterAction() {
                super.afterAction();
                updateStatusAfterAction(ctx);
            }
        };
    }

    private boolean updateDeclareRecordStatus(Long taskRecordId,ExecuteStatusEnum status){
        return updateDeclareRecordStatus(taskRecordId,status,"");
    }

    private boolean updateDeclareRecordStatus(Long taskRecordId,ExecuteStatusEnum status,String failMsg){
        // failMsg must not be null, since new StringBuilder(String) throws NullPointerException on
        // null; the two-argument overload passes an empty string.
        return StatusChangeUtil.updateRecordStatusProxy(taskRecordId, status.getCode(), new StringBuilder(failMsg), false);
    }

    public abstract Object channelStartDelcare(PersonalYbssTaskContext ctx);

    /**
     * Serialises a declare message for the context's business id and taxpayer type and hands it to
     * the tsate MessageService "collection" service, returning the string it yields. Supplier is
     * fixed to SupplierEnum.QXY and version to MODEL3 regardless of the context. Any failure is
     * logged and gives null, so callers must handle a null return.
     */
    public static String getBw(PersonalYbssTaskContext cxt) {
        String declareId = cxt.getBusinessId();
        MessageSend send = new MessageSend();
        send.setMsgtype("declare");
        send.setBusinessid(declareId);
        send.setNsrType(cxt.getType());
        send.setBusinesstype("ybss");
        send.setSupplier(SupplierEnum.QXY.getName());
        send.setVersion(ModelVersionEnum.MODEL3.getVersion());
        send.setCreatetime(new Date());
        send.setModifytime(new Date());
        try {
            String sendMsg = JsonUtil.toJson(send);
            logger.info("异步算税报文请求参数：{}", sendMsg);
            String bwlsh = (String)DispatchServiceHelper.invokeBizService("taxc",
                    "tsate",
                    "MessageService",
                    "collection",
                    new Object[]{sendMsg,null});
            return bwlsh;
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }

    /**
     * Indexes the entity's fields by field id; if two share an id, the later one in getFieldList
     * wins.
     */
    public static Map<String, EntityField> getEntityFieldMap(String entityId) {
        Map<String, EntityField> map = new HashMap<>(64);
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        for (EntityField entityField : entityInfo.getFieldList()) {
            map.put(entityField.getFieldId(), entityField);
        }
        return map;
    }
}
