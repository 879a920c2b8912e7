/*
 * Runs account tasks. action casts the message to an account task message, builds an
 * AccountTaskContext through initContext, and dispatches on the message's action name to the step
 * built by syncGsLoginInfoAction. That step is an Action: beforeAction creates a declare record,
 * doAction calls the subclass hook channelSyncGsLoginInfo, and afterAction writes the outcome back
 * to that record. The context is the shared state between them. Steps set its fail flag and
 * message, and action turns these into the returned TaxResult.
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

/**
 * ClassName: AbstractGsAccountProcessService
 *
 */
public abstract class AbstractGsAccountProcessService implements IGsAccountProcessService {

	private static final Log logger = LogFactory.getLog(AbstractGsAccountProcessService.class);

	public static final String EXTPROP_CACHED_TSATEDECLARECONFIG_DYN = "extprop_cacheddyn_tsatedeclareconfig";



	@Override
	public TaxResult action(TsateMsg msg) {
		TaxResult r = new TaxResult();
		// 转换msg
		TsateAccountTaskMsg taskMsg = (TsateAccountTaskMsg) msg;

		// 初始化任务上下文
		AccountTaskContext ctx = initContext(taskMsg);

		// The action name must be non-null, since a switch on a null String throws
		// NullPointerException. A name with no matching case runs no step and goes straight to
		// building the result.
		String action = taskMsg.getAction();
		ctx.setCurrentActionStep(action);

		switch (action) {

			case "syncGsLoginInfoAction":
				ctx.setMultiStep(true);
				syncGsLoginInfoAction(ctx).action();
				break;


		}

		// 写入任务执行结果
		if (ctx.isTaskFail()) {
			// The message comes from the failed step, such as the traceid text set in doAction. On
			// success no message is copied.
			r.setSuccess(false);
			r.setMessage(ctx.getTaskMsg());
		} else {
			r.setSuccess(true);
		}

		return r;
	}

	@Override
	public Action syncGsLoginInfoAction(AccountTaskContext ctx) {
		return new Action() {
			@Override
			protected void beforeAction() {
				// 生成任务记录
				DynamicObject declareRecordDyn = TsateDeclareRecordBusiness.assembleDeclareRecord(ctx.getOrgId()+"", ExecuteTypeEnums.SHYZ, ctx.getSupplier());
				// This replaces the record id that initContext copied from the message, so
				// afterAction updates the newly created record. Exceptions here are not caught and
				// leave action before doAction runs.
				ctx.setTaskRecordId(declareRecordDyn.getLong("id"));
			}

			@Override
			public Object doAction() {
				// Any exception from the channel hook is logged and turned into a failed context
				// with a traceid message. afterAction therefore still runs, and action returns a
				// failed result instead of throwing.
				try {
					// 调用渠道的同步方法
					channelSyncGsLoginInfo(ctx);
				} catch (Exception e) {
					logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
					ctx.setTaskFail(true);
					// 获取异常 traceid
					String erro = "任务执行异常(traceid-%s)";
					ctx.setTaskMsg(String.format(erro, RequestContext.get().getTraceId()));
				}
				return null;
			}

			@Override
			public void afterAction() {
				// 更新任务记录
				ExecuteStatusEnum status = ctx.isTaskFail() ? ExecuteStatusEnum.FAIL : ExecuteStatusEnum.SUCCESS;
				// FAIL or SUCCESS is chosen from the same fail flag that action reads afterwards,
				// so the record and the returned result always agree.
				Long recordId = ctx.getTaskRecordId();
				TsateDeclareRecordBusiness.updateRecord(recordId, ctx.getTaskMsg(), null, status);
			}
		};
	}

	protected abstract void channelSyncGsLoginInfo(AccountTaskContext ctx);




	/**
	 * 初始化上下文
	 */
	protected AccountTaskContext initContext(TsateAccountTaskMsg msg) {

		AccountTaskContext ctx = new AccountTaskContext();



		// 任务记录id
		ctx.setTaskRecordId(msg.getRecordId());

		// 渠道供应商
		ctx.setSupplier(msg.getSupplierEnum());

		// 申报配置id必填
		if (msg.getTsateDeclareConfigId() == null) {
			// The config id is required. Without it no context is built, and the exception
			// propagates out of action.
			throw new KDBizException("prop can not be null : tsateDeclareConfigId");
		}
		ctx.setTsateDeclareConfigId(msg.getTsateDeclareConfigId());

		// 缓存配置中心
		DynamicObject tsateDeclareConfigDyn = null;
		if (ctx.getTsateDeclareConfigId() != null) {
			tsateDeclareConfigDyn =  loadTsateDeclareConfig(ctx.getTsateDeclareConfigId());
		}
		ctx.addCustomExtProp(EXTPROP_CACHED_TSATEDECLARECONFIG_DYN, tsateDeclareConfigDyn);

		// 组织(组织和配置中心可能同时存在)
		if (msg.getOrgId() == null && tsateDeclareConfigDyn != null) {
			// The message's org wins whenever it is present. Only when it is null and a config was
			// found does the config's org.id fill it; otherwise the org stays null.
			ctx.setOrgId(tsateDeclareConfigDyn.getLong("org.id"));
		} else {
			ctx.setOrgId(msg.getOrgId());
		}

		// 设置 纳税人识别码
		TsateCommonConfig tsateCfg = TsateCommonConfig.getInstance();
		// The taxpayer number is looked up for just this one org under the mainland taxation
		// system. If the map has no entry for the org, nsrsbh becomes null.
		Map<Long, String> nsrsbhMap = tsateCfg.getNsrsbh(Collections.singletonList(ctx.getOrgId()), TaxationSysEnum.CHAIN_MAINLAND.getId());
		String nsrsbh = nsrsbhMap.get(ctx.getOrgId());
		ctx.setNsrsbh(nsrsbh);

		// 设置行政区划
		if (StringUtils.isEmpty(ctx.getXzqh())) {
			// The region code is filled only when the context has none yet. A taxpayer number with
			// no area info leaves it unset.
			DynamicObject obj = CommonInfoUtil.getAreaInfoByNsrsbh(nsrsbh);
			if (obj != null) {
				ctx.setXzqh(obj.getString("xzqh"));
			}
		}

		return ctx;
	}

	/**
	 * 实时加载配置表申报配置
	 */
	protected DynamicObject loadTsateDeclareConfig(Long id) {
		// Zero is treated like null: both mean no config and return null without a query.
		if(id == null || 0 == id) {
			return null;
		}
		QFilter q = new QFilter("id", "=", id);
		DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_declare_config_per", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,logintype,realnameaccount,realnamepassword,declarepassword,logincategory,enable", new QFilter[] { q });
		// The filter is on id, so only the first row is used; no match returns null.
		if (dyns.length > 0) {
			return dyns[0];
		}
		return null;
	}



}
