/*
 * Finds the paired general or non-tax declaration for a given declaration and adds it to the same
 * validation. The pair must share the organisation, be the opposite form type, lie within the
 * declaration's tax period, have a declaretype other than 0, not yet be declared, and be filed
 * through the SZYH channel. Any lookup error is logged and treated as no pair. An unaudited pair
 * records a failure under its own id and stops the check; otherwise the pair is registered in
 * declareSuppliers as SZYH and run through the inherited status and risk checks.
 */
package kd.taxc.tsate.business.declare.validete.service;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.declare.validete.AbstractDeclareValidateService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;

public class SzyhDeclareValidateService  extends AbstractDeclareValidateService {
    private static Log LOGGER = LogFactory.getLog(SzyhDeclareValidateService.class);


    /**
     * 特殊校验-关联的通用申报表
     */
    @Override
    public void specialValidTysb(DynamicObject declare, Map<Long, SupplierEnum> declareSuppliers, SupplierEnum supplier, DeclareTypeEnum declareType, Map<Long, String> failMsgs, Map<Long, String> riskMsgs, Map<String, Object> context) {
        // 获取关联的通用申报表
        DynamicObject tysbbDeclare = getTysbDataWithOutBillStatus(declare);
        // A null here means either no matching pair or a failed lookup, and the declaration gets
        // no extra checks.
        if (tysbbDeclare != null) {
            // 校验通用申报表是否已审核
            if (validateTysbNotAudit(tysbbDeclare, failMsgs)) {
                // The failure is stored under the paired form's id, not the current declaration's,
                // and the status and risk checks are skipped.
                return;
            }
            // 存在关联的通用申报表，需要将其加入校验
            declareSuppliers.put(tysbbDeclare.getLong("id"), SupplierEnum.SZYH);
            // 校验申报状态
            validateStatus(Collections.singletonList(tysbbDeclare), declareSuppliers, failMsgs);

            // 校验风险
            validateRisk(Collections.singletonList(tysbbDeclare), riskMsgs);
        }
    }

    public Map<String, Object> buildValidateContextMap(List<DynamicObject> declares) {
        // Nothing is precomputed for this service; the returned map is empty with an initial
        // capacity of 16.
        return new HashMap<>(16);
    }

    /**
     * 不限单据状态获取关联的通用申报表
     */
    private DynamicObject getTysbDataWithOutBillStatus(DynamicObject declare) {
        // Passing true leaves out the billstatus filter, so unaudited pairs are also found and can
        // be reported by validateTysbNotAudit.
        return dealTysbb(declare, true);
    }


    private DynamicObject dealTysbb(DynamicObject declare, boolean isValidate) {
        try {
            if (declare == null) {
                return null;
            }
            // A declaration without an org throws here; the catch below turns that into a null
            // result.
            DynamicObject org = declare.getDynamicObject("org");
            Date skssqq = declare.getDate("skssqq");
            Date skssqz = declare.getDate("skssqz");
            QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
            QFilter billstatusFilter = null;
            // When isValidate is true this filter stays null in the filter array, so billstatus is
            // not constrained.
            if (!isValidate) {
                billstatusFilter = new QFilter("billstatus", "=", "C");
            }
            QFilter declareTypeQfilter = new QFilter("declaretype", "!=", "0");
            QFilter delcareStatusQfilter = new QFilter("declarestatus", "!=", "declared");
            QFilter typeFilter;
            // Chooses the opposite form type: a qtsf_fsstysbb declaration looks for qtsf_tysbb,
            // and any other type, including qtsf_tysbb, looks for qtsf_fsstysbb.
            if ("qtsf_fsstysbb".equals(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare))) {
                typeFilter = new QFilter("type", "=", "qtsf_tysbb");
            } else {
                typeFilter = new QFilter("type", "=", "qtsf_fsstysbb");
            }

            // The pair's period must lie inside the declaration's: for a declaration covering
            // months 1 to 3, a pair for month 2 matches but a pair for months 12 to 3 does not.
            QFilter skssqqzFilter = new QFilter("skssqq", ">=", skssqq).and(new QFilter("skssqz", "<=", skssqz));
            DynamicObject tysbDeclare = BusinessDataServiceHelper.loadSingle("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list")
                    , new QFilter[]{qFilter, typeFilter, skssqqzFilter, declareTypeQfilter, billstatusFilter, delcareStatusQfilter});
            // 仅返回申报渠道为SZYH的申报表
            if (tysbDeclare == null) {
                return null;
            }
            // Pairs with no channel record, or with a channel number that differs from the SZYH
            // code, are dropped.
            DynamicObject channelObj = CommonInfoUtil.getChannel(tysbDeclare.getLong("id"));
            if (channelObj == null) {
                return null;
            }
            String channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
            if (!SupplierEnum.SZYH.getCode().equals(channelNumber)) {
                return null;
            }
            return tysbDeclare;
        } catch (Exception e) {
            LOGGER.info("error msg:{}",ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }

    /**
     * 校验通用申报表是否未审核，未审核时记录失败信息
     */
    private boolean validateTysbNotAudit(DynamicObject tysbbDeclare, Map<Long, String> failMsgs) {
        // Any billstatus other than C, including null, counts as unaudited.
        if (!"C".equals(tysbbDeclare.getString("billstatus"))) {
            String type = DeclarationMainFormBusniess.getDeclareTypeByModel3(tysbbDeclare);
            String orgName = tysbbDeclare.getString("org.name");
            String billNo = tysbbDeclare.getString("billno");
            String typeName = null;
            DeclareTypeEnum typeEnum = DeclareTypeEnum.valueOfCode(type);
            // For an unknown type code typeName stays null, and StringBuilder then appends the
            // text null to the message.
            if (typeEnum != null) {
                typeName = typeEnum.getName();
            }
            StringBuilder erroMsg = new StringBuilder();
            erroMsg.append(orgName)
                    .append(ResManager.loadKDString("存在未审核的", "SzyhDeclareValidateService_1", "taxc-tsate-business"))
                    .append(typeName)
                    .append(billNo)
                    .append("，")
                    .append(ResManager.loadKDString("无法合并提交申报，请检查。", "SzyhDeclareValidateService_2", "taxc-tsate-business"));
            failMsgs.put(tysbbDeclare.getLong("id"), erroMsg.toString());
            return true;
        }
        return false;
    }
}
