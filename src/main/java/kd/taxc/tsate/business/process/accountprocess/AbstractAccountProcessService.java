/*
 * Base for account-management processors. It turns a TsateAccountTaskMsg into an
 * AccountTaskContext, runs the step named by the message's action, and converts the context's fail
 * flag into a TaxResult. The only step handled is syncQsLoginInfoAction, whose hooks create an
 * execution record, call the subclass's channelSyncQsLoginInfo, and then mark that record as a
 * success or a failure. The hooks and the final result pass information to each other only through
 * context state: the record id, the fail flag and the task message.
 */
package kd.taxc.tsate.business.process.accountprocess;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.msg.msgtype.TsateAccountTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateMsg;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.AccountTaskContext;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.CommonInfoUtil;

public abstract class AbstractAccountProcessService implements IAccountProcessService {

    private static final Log logger = LogFactory.getLog(AbstractAccountProcessService.class);

    /**
     * Key under which initContext caches the loaded declare config object in the context's custom
     * extension properties.
     */
    public static final String EXTPROP_CACHED_TSATEDECLARECONFIG_DYN = "extprop_cacheddyn_tsatedeclareconfig";

    @Override
    public TaxResult action(TsateMsg msg) {
        TaxResult r = new TaxResult();
        TsateAccountTaskMsg taskMsg = (TsateAccountTaskMsg) msg;
        AccountTaskContext ctx = initContext(taskMsg);
        String action = taskMsg.getAction();
        ctx.setCurrentActionStep(action);
        // Switching on a null action string throws NullPointerException. An unknown action runs no
        // step, and because nothing marks the context failed, it reports success.
        switch (action) {
            case "syncQsLoginInfoAction": {
                syncQsLoginInfoAction(ctx).action();
                break;
            }
            default:
                break;
        }
        if (ctx.isTaskFail()) {
            r.setSuccess(false);
            r.setMessage(ctx.getTaskMsg());
        } else {
            r.setSuccess(true);
        }

        return r;

    }

    @Override
    public Action syncQsLoginInfoAction(AccountTaskContext ctx) {
        return new Action() {
            @Override
            protected void beforeAction() {
                //创建执行记录
                DynamicObject declareRecordDyn = TsateDeclareRecordBusiness.assembleDeclareRecord(ctx.getOrgId() + "", ExecuteTypeEnums.TGZHGL, ctx.getSupplier());
                // Replaces the record id copied from the message, so afterAction updates this
                // newly created record.
                ctx.setTaskRecordId(declareRecordDyn.getLong("id"));
            }

            @Override
            public Object doAction() {
                try {
                    channelSyncQsLoginInfo(ctx);
                } catch (Exception e) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    ctx.setTaskFail(true);
                    String erro = "任务执行异常(traceid-%s)";
                    ctx.setTaskMsg(String.format(erro, RequestContext.get().getTraceId()));
                }
                return null;
            }

            @Override
            public void afterAction() {
                //更新执行记录状态
                ExecuteStatusEnum status = ctx.isTaskFail() ? ExecuteStatusEnum.FAIL : ExecuteStatusEnum.SUCCESS;
                // The status follows the fail flag, which doAction or the subclass can set through
                // ctx.
                Long recordId = ctx.getTaskRecordId();
                TsateDeclareRecordBusiness.updateRecord(recordId, ctx.getTaskMsg(), null, status);

            }
        };
    }

    /**
     * Subclasses perform the channel call here. Its return value is ignored, and doAction turns
     * any exception into a task failure.
     */
    protected abstract Object channelSyncQsLoginInfo(AccountTaskContext ctx);


    protected AccountTaskContext initContext(TsateAccountTaskMsg msg) {
        AccountTaskContext ctx = new AccountTaskContext();
        //任务记录id
        ctx.setTaskRecordId(msg.getRecordId());
        //供应商
        ctx.setSupplier(msg.getSupplierEnum());
        // A missing config id aborts before any context is returned.
        if (msg.getTsateDeclareConfigId() == null) {
            throw new KDBizException("prop can not be null : tsateDeclareConfigId");
        }
        //配置
        ctx.setTsateDeclareConfigId(msg.getTsateDeclareConfigId());
        DynamicObject tsateDeclareConfigDyn = null;
        if (ctx.getTsateDeclareConfigId() != null) {
            tsateDeclareConfigDyn = loadTsateDeclareConfig(ctx.getTsateDeclareConfigId());
        }
        //缓存申报配置数据至扩展属性
        ctx.addCustomExtProp(EXTPROP_CACHED_TSATEDECLARECONFIG_DYN, tsateDeclareConfigDyn);
        //扩展参数，可用于任务执行时的传递参数
        if (msg.getCustomExtParams() != null) {
            // The cached config may be null when the id is 0 or no row matches. Message parameters
            // are copied after it, so a parameter with the same key replaces the cached config.
            ctx.getCustomExtProps().putAll(msg.getCustomExtParams());
        }
        // The message's org takes precedence; the config's org is used only when the message has
        // none.
        if (msg.getOrgId() == null && tsateDeclareConfigDyn != null) {
            ctx.setOrgId(tsateDeclareConfigDyn.getLong("org.id"));
        } else {
            ctx.setOrgId(msg.getOrgId());
        }
        // The taxpayer-number lookup is for the mainland taxation system, and the map may hold no
        // entry for the org, leaving nsrsbh null.
        Map<Long, String> nsrsbhMap = TsateCommonConfig.getInstance().getNsrsbh(Collections.singletonList(ctx.getOrgId()), TaxationSysEnum.CHAIN_MAINLAND.getId());
        String nsrsbh = nsrsbhMap.get(ctx.getOrgId());
        ctx.setNsrsbh(nsrsbh);
        if (tsateDeclareConfigDyn != null) {
            ctx.setXzqh(tsateDeclareConfigDyn.getString("taxofficelocation.baseareanumber"));
        }
        // When the config gives no tax office area number, the area code is derived from the
        // taxpayer number instead.
        if (StringUtils.isEmpty(ctx.getXzqh())) {
            DynamicObject obj = CommonInfoUtil.getAreaInfoByNsrsbh(nsrsbh);
            if (obj != null) {
                ctx.setXzqh(obj.getString("xzqh"));
            }
        }
        return ctx;

    }

    /**
     * 获取税局配置信息
     *
     * @param id
     * @return
     */
    protected DynamicObject loadTsateDeclareConfig(Long id) {
        // Both null and 0 mean no config, so no query is issued.
        if (id == null || 0 == id) {
            return null;
        }
        QFilter q = new QFilter("id", "=", id);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_declare_config", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,authorizationcode,sblx,enable,validatetime,taxorgan,logintype,taxusername,validatestatus,jghm,jgport,taxpassword,taxmanname,taxmanpassword,telephone,capassword,dlsf,taxmansfz,specificsubjectlogin,taxofficelocation,specificsubjecttype,accountstatus", new QFilter[]{q});
        // The first loaded row is returned, or null when nothing matches.
        if (dyns.length > 0) {
            return dyns[0];
        }
        return null;
    }


}
