/*
 * Validates tax declarations for cancellation and submits background cancellation ("SBZF") jobs
 * for them. validateCancelData runs the inherited org-subject check first and stops if it fails.
 * Otherwise it runs the status check, removeIsFailData and a pay-record check, and returns error
 * texts keyed by declare id. sendTask reloads the declares and filters them by supplier config.
 * For each declare that passes, it creates a declare record and builds job parameters. It submits
 * all jobs in one call and returns one result entry per declare. support reports whether the
 * organisations' channel suppliers include one this class handles.
 */
package kd.taxc.tsate.business.declare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.pay.DeclarePayHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.api.ICancelDeclareService;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.JobUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 申报作废的实现
 */
public class CancelDeclareServiceImpl extends TsateBaseDeclareService implements ICancelDeclareService {

	/**
	 * Within this class it logs only failures to create a declare record in sendTask.
	 */
	private static Log LOGGER = LogFactory.getLog(CancelDeclareServiceImpl.class);


	/**
	 * 
	 * @param orgIds
	 * @return  判断当前业务类型是否归当前执行类实现
	 */
	public boolean support(List<Long> orgIds){
		// Suppliers from every organisation are merged into one set, so a single matching
		// organisation is enough. An empty orgIds list leaves the set empty and the method returns
		// false.
		Map<Long, Map<String, Object>> channelConfigs = getOrgChannelConfigFromCache(orgIds);
		Set<SupplierEnum> suppliers = new HashSet<>(8);
		for (Long orgId : orgIds) {
			suppliers.addAll(getSupplierFromConfig(channelConfigs, orgId));
		}
		boolean support = false;
		for (SupplierEnum s : getSupportSuppliers()) {
			support = support || suppliers.contains(s);
		}
		return support;
	}

	@Override
	public List<Map<String, Object>> sendTask(List<Long> declareIds) {
		// validateSupplierConfig fills tobeSend with the declares that may go ahead and returns
		// the rejected ones, with their error text, keyed by declare id.
		List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
		Map<Long, SupplierEnum> declareSupplers = TsateChannelBusiness.getDeclareChannelByData(declares);
		List<DynamicObject> tobeSend = new ArrayList<>(8);
		Map<Long, String> erros = validateSupplierConfig(declares, declareSupplers, tobeSend);
		List<Map<String, Object>> params = new ArrayList<>(8);
		// 提交后台任务信息
		for (DynamicObject declare : tobeSend) {
			String sbbid = String.valueOf(declare.get("id"));
			Map<String, Object> paramMap = new HashMap<String, Object>();
			// The messageId is a random UUID with its dashes removed, giving 32 hex characters.
			paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
			paramMap.put("transrc", ExecuteTypeEnums.ZLSB.getKey());
			paramMap.put("businessId", sbbid);
			paramMap.put("isQuery", false);
			paramMap.put("operationType", ExecuteTypeEnums.SBZF.getKey());
			paramMap.put("nsrsbh", declare.getString("nsrsbh"));
			try {
				paramMap.put("recordtype", "SBZF");
				// 生成recordid
				DynamicObject recordLog = assembleDeclareRecord(declare, "SBZF");
				paramMap.put("recordid", recordLog.getLong("id"));
				paramMap.put("key", ExecuteTypeEnums.SBZF.getKey());
				params.add(paramMap);
			} catch (Exception e) {
				LOGGER.error("invokeBizSerivce error:" + e);
				erros.put(declare.getLong("id"), ResManager.loadKDString("生成任务记录失败，未提交任务：%s", "CancelDeclareServiceImpl_2", "taxc-tsate-business", e.getMessage()));
			}
		}
		// Jobs are submitted only after the loop, in one batch holding every declare whose record
		// was created.
		JobUtils.submitJobs(params);
		List<Map<String, Object>> result = new ArrayList<>(8);
		// Rejected declares, and declares whose record could not be made, come first in the result
		// with flag true and their error text; declares that went on to job submission follow
		// with flag false and the "success" text.
		for (Map.Entry<Long, String> erro : erros.entrySet()) {
			Long declareId = erro.getKey();
			String erroMsg = erro.getValue();
			result.add(genTaskExecuteInfo(declareId, true, erroMsg));
		}
		for (DynamicObject pass : tobeSend) {
			Long declareId = pass.getLong("id");
			// Declares whose record creation failed are already in erros, so skipping them here
			// keeps them to one result entry each.
			if (erros.containsKey(declareId)) {
				continue;
			}
			result.add(genTaskExecuteInfo(declareId, false, ResManager.loadKDString("成功", "CancelDeclareServiceImpl_0", "taxc-tsate-business")));
		}
		return result;
	}

	/**
	 * A new set is built on every call, so callers can change it without affecting later calls.
	 */
	public Set<SupplierEnum> getSupportSuppliers(){
		Set<SupplierEnum> sets = new HashSet<>(8);
		sets.add(SupplierEnum.YZF);
		sets.add(SupplierEnum.GXSJ);
		sets.add(SupplierEnum.QXY);
		return sets;
	}

	@Override
	public Map<Long, String> validateCancelData(List<Long> declareIds) {
		Map<Long, String> erros = new HashMap<>(8);
		List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
		validateOrgSubject(declares, erros);
		// An org-subject error returns at once, so the status and pay-record checks run only when
		// every declare passes it.
		if (erros.size() > 0) {
			return erros;
		}
		validateStatus(declares, erros);
		removeIsFailData(declares, erros);

		if (CollectionUtils.isNotEmpty(declares)) {
			// Keys come back as string ids and are parsed to Long. put replaces an earlier status
			// message for the same declare with the pay-record message.
			Map<String, String> checkMsg = checkPayRecordStatusForInvalidDeclare(declares);
			checkMsg.entrySet().forEach(o-> erros.put(Long.parseLong(o.getKey()), o.getValue()));
		}

		return erros;
	}

	/**
	 * 校验稿件的缴款记录，返回不能作废的稿件及提示信息
	 * @param declares
	 */
	protected Map<String, String> checkPayRecordStatusForInvalidDeclare(List<DynamicObject> declares) {
		// The helper receives the map built by buildSbbidToSbbnoMap and returns only the declares
		// that cannot be cancelled.
		return DeclarePayHelper.checkPayRecordStatusForInvalidDeclareMulit(buildSbbidToSbbnoMap(declares));
	}

	private void validateStatus(List<DynamicObject> declares, Map<Long, String> erros) {
		for (DynamicObject declare : declares) {
			Long declareId = declare.getLong("id");
			StringBuilder erro = new StringBuilder();
			// 申报状态为申报成功，缴款状态为未缴款/无需缴款/缴款失败/预约失败/预约成功（未到预约时间）且申报方式为“直连申报”的税表，才能进行申报作废操作
            if ("declared".equals(declare.getString("declarestatus")) && ("unpaid".equals(declare.getString("paystatus"))
                    || "nopay".equals(declare.getString("paystatus")) || "payfailed".equals(declare.getString("paystatus"))
                    || "yypayfailed".equals(declare.getString("paystatus")) || "yypaid".equals(declare.getString("paystatus")))
                    && "1".equals(DeclarationMainFormBusniess.getDeclareMethodByModel3(declare))) {
                continue;
            }
			// The message names the declare through getDeclareDescr, so the user can see which
			// record failed the rule.
			erro.append(String.format(ResManager.loadKDString("只有申报状态为“申报成功”，缴款状态为“未缴款/无需缴款/缴款失败/预约失败/预约成功（未到预约时间）”且申报方式为“直连申报”的记录，才能进行申报作废操作：%s 不符合条件。",
									  "CancelDeclareServiceImpl_1", "taxc-tsate-business",
					getDeclareDescr(declare))));
			erros.put(declareId, erro.toString());
		}
	}
}
