/*
 * Validates, schedules and cancels scheduled payments on tcvat_nsrxx declarations, which carry
 * paytype "2" while scheduled. Each public operation loads the declarations by id with all fields.
 * The two validate methods stop at org/subject errors before checking status, while the update
 * methods write and save without validating again. Scheduling is granted only when a declaration's
 * parent tax authority equals TAXOFFICE_ID_ZHEJIANG and its channel is ZWY, and support applies
 * the same pairing to org configuration. Results are per-id maps from genTaskExecuteInfo, and the
 * error branch passes true.
 */
package kd.taxc.tsate.business.declare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.declare.api.ISchedulePayService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;

public class SchedulePayServiceImpl extends TsateBaseDeclareService implements ISchedulePayService {
    private static Log LOGGER = LogFactory.getLog(SchedulePayServiceImpl.class);

    /**
     * Compared with the parent tax authority of a declaration's tax office and with each org's top
     * tax office.
     */
    private static Long TAXOFFICE_ID_ZHEJIANG = 1010868748401298555L;

    /**
     * Resets each loaded declaration to unpaid and clears paytype, paydate and payer, then reports
     * success for every loaded id. Ids that load nothing get no result row.
     */
    @Override
    public List<Map<String, Object>> updateStatusByCancelYyjk(List<Long> declareIds) {
        List<Map<String, Object>> executeInfos = new ArrayList<>(8);
        DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", declareIds)});
        for (DynamicObject declare : declares) {
            Long sbbid = declare.getLong("id");
            declare.set("paystatus", "unpaid");
            declare.set("modifytime", new Date());
            declare.set("modifier", RequestContext.get().getUserId());
            declare.set("paytype", "");
            declare.set("paydate", null);
            declare.set("payer", 0L);
            executeInfos.add(genTaskExecuteInfo(sbbid, false, ResManager.loadKDString("成功", "SchedulePayServiceImpl_0", "taxc-tsate-business", new Object[0])));
        }
        // The remote cancelPay call receives the full requested id list and runs before the save,
        // so if it throws, none of the reset fields are stored.
        DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelPay", new Object[]{declareIds});
        SaveServiceHelper.save(declares);
        return executeInfos;
    }



    /**
     * Writes only paytype, paydate, payer and the modify fields, and leaves paystatus as it was.
     */
    @Override
    public List<Map<String, Object>> updateStatusByYyjk(List<Long> declareIds, Date payDate) {
        DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", declareIds)});
        Map<Long, Map<String, Object>> channelInfos = new HashMap<>(8);
        // Besides returning the supplier per declaration id, this fills channelInfos keyed by org
        // id, which the loop below reads.
        Map<Long, SupplierEnum> supplierMap = TsateChannelBusiness.getDeclareChannel(declareIds, channelInfos);
        List<Map<String, Object>> executeInfos = new ArrayList<>(8);
        List<DynamicObject> updateData = new ArrayList<>(8);
        // When no declarations load, nothing is saved and an empty list is returned.
        if(declares!=null&&declares.length>0) {
            for (DynamicObject declare : declares) {
                Long orgId=getPropertyIdFromDeclare(declare,"org");
                Long taxOfficeId = (Long)channelInfos.get(orgId).get("taxofficeid");
                // The configured tax office is replaced by its parent authority before the
                // comparison, so declarations are matched by that authority rather than by the
                // office itself.
                taxOfficeId=CommonInfoUtil.getParentTaxauthorityById(taxOfficeId);
                Long declareId = declare.getLong("id");
                SupplierEnum supplier = supplierMap.get(declareId);
                // 仅浙江地区且为ZWY通道时支持预约缴款
                if (TAXOFFICE_ID_ZHEJIANG.equals(taxOfficeId)&&SupplierEnum.ZWY == supplier) {
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getUserId());
                    declare.set("paytype", "2");
                    declare.set("paydate", payDate);
                    declare.set("payer", RequestContext.get().getUserId());
                    updateData.add(declare);
                    Map<String, Object> executeInfo = genTaskExecuteInfo(declareId, false, ResManager.loadKDString("成功", "SchedulePayServiceImpl_0", "taxc-tsate-business", new Object[0]));
                    executeInfos.add(executeInfo);
                } else {
                    StringBuilder erro = getDeclareDescr(declare);
                    erro.append(" ").append(ResManager.loadKDString("仅支持浙江地区或账无忧通道。", "SchedulePayServiceImpl_1", "taxc-tsate-business", new Object[0]));
                    Map<String, Object> executeInfo = genTaskExecuteInfo(declareId, true, erro.toString());
                    executeInfos.add(executeInfo);
                }
            }
            // Only qualifying declarations are saved, so rejected ones stay unchanged in storage.
            // An empty array is passed when none qualify.
            SaveServiceHelper.save(updateData.toArray(new DynamicObject[0]));
        }
        return executeInfos;
    }

    /**
     * An org/subject failure on any declaration returns at once and skips the status checks for
     * the whole batch.
     */
    @Override
    public Map<Long, String> validateYyjk(List<Long> declareIds) {
        DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", declareIds)});
        Map<Long, String> erros = new HashMap<>(8);
        validateOrgSubject(Arrays.asList(declares), erros);
        if (erros.size() > 0) {
            return erros;
        }
        validateYyjkStatus(Arrays.asList(declares), erros);
        return erros;
    }

    /**
     * Collects into a local map and merges it into the caller's map at the end, keeping only the
     * first failing check per id. For example, declarestatus "declared" is rejected at the first
     * check, and the amount is never examined.
     */
    private void validateYyjkStatus(List<DynamicObject> declares, Map<Long, String> erroInfos) {
        Map<Long, String> erros = new HashMap<>(8);
        for (DynamicObject declare : declares) {
            StringBuilder failmsg = new StringBuilder();
            Long declareId = declare.getLong("id");

            //申报状态需要是未申报或申报失败
            if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
                failmsg.append(String.format(ResManager.loadKDString("只有申报状态为“未申报”或“申报失败”的记录，才能预约缴款：%s不符合条件。", "SchedulePayServiceImpl_2", "taxc-tsate-business", new Object[0]), getDeclareDescr(declare)));
                erros.put(declareId, failmsg.toString());
                continue;
            }

            BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
            // Zero or negative amounts fail because compareTo gives 0 or 1 for them, so only a
            // positive bqybtse passes.
            if (BigDecimal.ZERO.compareTo(bqybtse) >= 0) {
                failmsg.append(String.format(ResManager.loadKDString("本期应补（退）税额大于0才能预约缴款：%s不符合条件。",
                        "SchedulePayServiceImpl_4", "taxc-tsate-business", new Object[0]), getDeclareDescr(declare)));
                erros.put(declareId, failmsg.toString());
            }
        }
        erroInfos.putAll(erros);
    }



    @Override
    public Map<Long, String> validateCancelYyjk(List<Long> declareIds) {
        Map<Long, String> erros = new HashMap<>(8);
        DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", declareIds)});
        validateOrgSubject(Arrays.asList(declares), erros);
        if (erros.size() > 0) {
            return erros;
        }
        validateCancelYyjkStatus(Arrays.asList(declares), erros);
        return erros;
    }

    /**
     * Pay type is checked before declare status, so a record that fails both reports only the
     * pay-type message.
     */
    private void validateCancelYyjkStatus(List<DynamicObject> declares, Map<Long, String> erroInfos) {
        Map<Long, String> erros = new HashMap<>(8);
        for (DynamicObject declare : declares) {
            StringBuilder failmsg = new StringBuilder();
            Long declareId = declare.getLong("id");
            //1.缴款方式需要是预约缴款
            if (!"2".equals(declare.getString("paytype"))) {
                failmsg.append(String.format(ResManager.loadKDString("只有缴款方式为“预约缴款”的记录，才能取消预约缴款：%s不符合条件。", "SchedulePayServiceImpl_5", "taxc-tsate-business", new Object[0]), getDeclareDescr(declare)));
                erros.put(declareId, failmsg.toString());
                continue;
            }
            //2申报状态需要是未申报或申报失败
            if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
                failmsg.append(String.format(ResManager.loadKDString("只有申报状态为“未申报”或“申报失败”的记录，才能取消预约缴款：%s不符合条件。", "SchedulePayServiceImpl_7", "taxc-tsate-business", new Object[0]), getDeclareDescr(declare)));
                erros.put(declareId, failmsg.toString());
            }
        }
        erroInfos.putAll(erros);
    }

    /**
     * Returns true at the first org whose top tax office is TAXOFFICE_ID_ZHEJIANG and whose
     * configured suppliers include ZWY. An empty org list, or no such org, gives false.
     */
    @Override
    public boolean support(List<Long> orgIds) {
        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        Map<Long,Long> orgTopTaxOfficeIds=cfg.getTopTaxofficeId(orgIds);
        for(Map.Entry<Long,Long> item:orgTopTaxOfficeIds.entrySet()){
            Long orgId=item.getKey();
            Long topTaxOfficeId=item.getValue();
            if (TAXOFFICE_ID_ZHEJIANG.equals(topTaxOfficeId)){
                Set<SupplierEnum> suppliers = cfg.getAllSupplier(orgId);
                if (suppliers.contains(SupplierEnum.ZWY)) return true;
            }
        }
        return false;
    }

    /**
     * ZWY is the only supplier listed, matching the channel condition in updateStatusByYyjk.
     */
    @Override
    public Set<SupplierEnum> getSupportSuppliers() {
        Set<SupplierEnum> sets = new HashSet<>(8);
        sets.add(SupplierEnum.ZWY);
        return sets;
    }
}
