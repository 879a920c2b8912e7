/*
 * Checks direct tax payments for declaration records, submits them, and queues one payment job per
 * submitted record. validatePayData runs org/subject checks first, then status and amount checks,
 * a batch check of existing pay records and a validator chain, keeping one message per declaration
 * id. sendTask reloads the declarations and keeps those that pass the supplier-config check. It
 * marks them submitted with the current user and time, builds their pay records, updates the main
 * table and hands one job parameter map per record to JobUtils. Both methods report failures per
 * id instead of throwing for a single bad declaration.
 */
package kd.taxc.tsate.business.declare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.pay.DeclarePayHelper;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.api.IDirectPayService;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.validator.declare.DeclareValidateChain;
import kd.taxc.tsate.business.validator.declare.RectifyPayValidor;
import kd.taxc.tsate.business.validator.declare.SpecialLoginValidator;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.JobUtils;

import org.apache.commons.collections.CollectionUtils;

public class DirectPayServiceImpl extends TsateBaseDeclareService implements IDirectPayService {
    private static Log LOGGER = LogFactory.getLog(DirectPayServiceImpl.class);

    /**
     * Returns declaration id to failure message, so an id absent from the map passed every check.
     * Later stages write with put and putAll, so a later message for the same id replaces an
     * earlier one.
     */
    @Override
    public Map<Long, String> validatePayData(List<Long> declareIds) {
        Map<Long, String> erros = new HashMap<>(8);
        List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
        validateOrgSubject(declares, erros);
        // Any org/subject error ends validation for the whole batch, so the status checks and
        // validators run only when every declaration passed it.
        if (erros.size() > 0) {
            return erros;
        }
        validateStatus(declares, erros);
        removeIsFailData(declares, erros);
        if (CollectionUtils.isNotEmpty(declares)) {
            // The helper gets three maps built from the same declarations and keyed by sbbid. Its
            // string keys are parsed back to Long ids, so a non-numeric key would throw
            // NumberFormatException and abort the whole validation.
            Map<String, String> checkMsg = DeclarePayHelper.checkPayRecordStatusForFastpayMulit(buildSbbidToSbbnoMap(declares), buildSbbidToOrgIdsMap(declares), buildSbbidToTemplateTypeMap(declares));
            checkMsg.entrySet().forEach(o -> {
                erros.put(Long.parseLong(o.getKey()), o.getValue());
            });
        }
        // The chain works on the same declares list as the steps above, and its messages are
        // merged last, so they win for duplicate ids.
        DeclareValidateChain validateChain = new DeclareValidateChain();
        // 这里可以让需要校验的申报对象给进去
        validateChain.setValidateDatas(declares);
        // 开始增加校验器
        validateChain.addValidators(new SpecialLoginValidator());
        validateChain.addValidators(new RectifyPayValidor());
        // 真正校验的动作
        validateChain.executeValidate();
        // 将得到的校验信息放到异常信息里
        erros.putAll(validateChain.genFailMsgFromValidateChain());
        return erros;
    }

    /**
     * Applies four checks in order: bill status, declare status, pay status and amount. Each
     * failing branch continues to the next declaration, so only the first failure per declaration
     * is recorded.
     */
    private void validateStatus(List<DynamicObject> declares, Map<Long, String> erros) {
        for (DynamicObject declare : declares) {
            Long declareId = declare.getLong("id");
            StringBuilder erro = new StringBuilder();
            String billStatus = declare.getString("billstatus");
            BigDecimal bqybtse = declare.getBigDecimal("bqybtse");

            //单据状态需要是已审核状态
            if (!"C".equals(billStatus)) {
                erro.append(String.format(ResManager.loadKDString("已审核的申报表才能提交缴款：%s不符合条件。", "DirectPayServiceImpl_0", "taxc-tsate-business", new Object[0]), getDeclareDescr(declare)));
                erros.put(declareId, erro.toString());
                continue;
            }
            //申报状态需要是申报成功状态
            if (!"declared".equals(declare.getString("declarestatus"))) {
                erro.append(String.format(ResManager.loadKDString("只有申报状态为“申报成功”的记录，才能进行缴款操作：%s不符合条件。", "DirectPayServiceImpl_2", "taxc-tsate-business", new Object[0]), getDeclareDescr(declare)));
                erros.put(declareId, erro.toString());
                continue;
            }
            //缴款状态需要是未缴款、缴款失败或预约失败状态
            if (!"unpaid".equals(declare.getString("paystatus"))
                    && !"payfailed".equals(declare.getString("paystatus"))
                    && !"yypayfailed".equals(declare.getString("paystatus"))) {
                erro.append(String.format(ResManager.loadKDString("只有缴款状态为“未缴款”、“缴款失败”或“预约失败”的记录，才能进行缴款操作：%s不符合条件。",
                        "DirectPayServiceImpl_3", "taxc-tsate-business", new Object[0]), getDeclareDescr(declare)));
                erros.put(declareId, erro.toString());
                continue;
            }

            // compareTo returns 0 or 1 when the amount is zero or negative, so only a positive
            // amount passes: 0 gives 0 >= 0 and is rejected, while 12.50 gives -1 and passes.
            if (BigDecimal.ZERO.compareTo(bqybtse) >= 0) {
                erro.append(String.format(ResManager.loadKDString("本期应补（退）税额大于0的记录，才能进行缴款操作：%s不符合条件。",
                        "DirectPayServiceImpl_4", "taxc-tsate-business", new Object[0]), getDeclareDescr(declare)));
                erros.put(declareId, erro.toString());
            }
        }
    }

    /**
     * This service places no restriction on orgs, including an empty list.
     */
    @Override
    public boolean support(List<Long> orgIds) {
        return true;
    }

    /**
     * Result rows carry true for ids rejected by the supplier-config check or whose pay record could
     * not be made, and false for ids that were submitted.
     */
    @Override
    public List<Map<String, Object>> sendTask(List<Long> declareIds) {

        List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
        Map<Long, SupplierEnum> declareSupplers = TsateChannelBusiness.getDeclareChannelByData(declares);

        List<DynamicObject> tobeSend = new ArrayList<>(8);
        // Declarations that pass the supplier check are appended to tobeSend. The returned map
        // holds the rejected ones, and saveDeclareStatusAndRecord adds to it later.
        Map<Long, String> erros = validateSupplierConfig(declares, declareSupplers, tobeSend);

        List<DynamicObject> records = new ArrayList<>(8);

        saveDeclareStatusAndRecord(tobeSend, records, declareSupplers, erros);
        List<Map<String, Object>> params = getTaskParams(records);
        // Jobs are submitted before the result is built, one per created record, and an empty
        // record list yields an empty parameter list.
        JobUtils.submitJobs(params);
        List<Map<String, Object>> result = new ArrayList<>(8);
        for (Map.Entry<Long, String> erro : erros.entrySet()) {
            Long declareId = erro.getKey();
            String erroMsg = erro.getValue();
            result.add(genTaskExecuteInfo(declareId, true, erroMsg));
        }
        // A declaration in tobeSend can still get an error during record creation, so it is
        // skipped here and is not reported as both failed and succeeded.
        for (DynamicObject pass : tobeSend) {
            Long declareId = pass.getLong("id");
            if (erros.containsKey(declareId)) {
                continue;
            }
            result.add(genTaskExecuteInfo(declareId, false, ResManager.loadKDString("成功", "DirectPayServiceImpl_5", "taxc-tsate-business", new Object[0])));
        }
        return result;
    }


    /**
     * Each map targets a ZLJK execution for one pay record. businessId carries the record's sbbid
     * and recordid its own id, and messageId is a random UUID with its dashes removed, 32 hex
     * characters.
     */
    private List<Map<String, Object>> getTaskParams(List<DynamicObject> records) {
        List<Map<String, Object>> params = new ArrayList<>(8);
        for (DynamicObject record : records) {
            String sbbid = String.valueOf(record.getString("sbbid"));

            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
            paramMap.put("transrc", ExecuteTypeEnums.ZLSB.getKey());
            paramMap.put("businessId", sbbid);
            paramMap.put("isQuery", false);
            paramMap.put("operationType", ExecuteTypeEnums.ZLJK.getKey());
            paramMap.put("recordtype", "ZLJK");
            paramMap.put("recordid", record.getLong("id"));
            paramMap.put("key", ExecuteTypeEnums.ZLJK.getKey());
            params.add(paramMap);
        }
        return params;
    }


    /**
     * Changes each declaration in place and appends its new ZLJK record to the caller's records
     * list, which sendTask then turns into job parameters.
     */
    private void saveDeclareStatusAndRecord(List<DynamicObject> declares,
                                            List<DynamicObject> records, Map<Long, SupplierEnum> declareChannels, Map<Long, String> erros) {
        for (DynamicObject declare : declares) {
            // A failure for one declaration is logged and put into erros, and the loop goes on;
            // that declaration is left out of the update below.
            try {
                // These fields are set before the record is assembled. A declaration whose record
                // fails therefore keeps these values in memory, though it is left out of the table
                // update.
                declare.set("paystatus", "submitted");
                declare.set("paytype", "1");
                declare.set("payer", RequestContext.get().getUserId());
                declare.set("paytype", "1");
                declare.set("paydate", new Date());
                DynamicObject record = assembleDeclareRecord(declare, "ZLJK");
                records.add(record);
            } catch (Exception e) {
                LOGGER.error("invokeBizSerivce error:" + e);
                erros.put(declare.getLong("id"), ResManager.loadKDString("生成任务记录失败，未提交任务：%s", "DirectPayServiceImpl_6", "taxc-tsate-business", e.getMessage()));
            }
        }

        // 更新申报表的缴款状态
        DeclarationMainFormBusniess.updateDeclareMainTable(declares.stream().filter(declare -> !erros.containsKey(declare.getLong("id")))
                .collect(Collectors.toList()), DeclareOperationEnum.DIRECTPAY);
    }

    /**
     * A new set is built on each call, so a caller that changes it does not affect later results.
     */
    @Override
    public Set<SupplierEnum> getSupportSuppliers() {
        Set<SupplierEnum> sets = new HashSet<>(8);
        sets.add(SupplierEnum.YZF);
        sets.add(SupplierEnum.GXSJ);
        sets.add(SupplierEnum.ZWY);
        sets.add(SupplierEnum.QXY);
        return sets;
    }
}
