/*
 * Runs the batch checks made before declarations are submitted to a tax platform: bill and
 * declaration status, risk flags, financial-report correction batches, property-tax (ccxws) rules,
 * and two platform-specific checks. The platform-specific checks need a context built in advance.
 * buildValidateContextMap loads data for a whole batch of declarations in a few queries.
 * specialValidTysb and specialValidWhsyjsf then read that data per declaration from the context,
 * under a key made of the runtime class name, "_" and the method name. Every check reports by
 * putting a message into a map keyed by declaration id, so a later message for the same id
 * replaces an earlier one.
 */
package kd.taxc.tsate.business.declare.validete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.TaxcTemplateTypeConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.business.TsateTysbbBussniess;
import kd.taxc.tsate.business.TsateWhsyjsfBussiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.declare.validete.enums.SupplierTysbbSupportTaxTypeEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.servicehelperutils.ServiceHelperBaseUtils;

public class AbstractDeclareValidateService {

    /**
     * Keys inside the context map built by buildValidateContextMap; the special checks read the
     * same keys back.
     */
    private static final String  TYSB_INFO = "tysbInfo";
    private static final String TYSB_SBB_INFO = "tysbSbbInfo";
    private static final String TYSB_HISTORY_SBB_INFO = "tysbHistorySbbInfo";
    private static final String WHSYJSF_SBB_INFO = "whsyjsfSbbInfo";
    private static final String ORG_ID = "org.id";
    /**
     * Doubles as the method name used in the context key, so renaming the method means changing
     * this constant too.
     */
    private static final String TYSP_METHOD_NAME = "specialValidTysb";

    /**
     * Any method name other than the two handled here yields an empty map. For the unified
     * declaration it loads three things: each org's configured items, the declared rows per
     * declaration, and earlier qtsf_fsstysbb sheets per org.
     */
    public Map<String, Object> buildValidateContextMap(List<DynamicObject> declares , String validateMethod) {
        Map<String, Object> validateContextMap = new HashMap<>(16);
        if (TYSP_METHOD_NAME.equals(validateMethod)) {
            // 加入通用综合申报信息
            Map<Long, Object> tysbInfoMap = new HashMap<>(16);
            TaxResult<List<DynamicObject>> tysbTaxResult = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(getIdList(ORG_ID, declares));
            // Throws if the main-data call failed, so no context is built from partial data.
            ServiceHelperBaseUtils.checkTaxResultAndThrowEx(tysbTaxResult, ResManager.loadKDString("申报校验时调用获取通用申报信息接口失败。", "AbstractDeclareValidateService_0","taxc-tsate-business"));
            List<DynamicObject> data = tysbTaxResult.getData();
            // Keyed by org id; if the result holds two records for one org, the later record's
            // collection replaces the earlier one.
            for (DynamicObject datum : data) {
                tysbInfoMap.put(datum.getLong("orgid.id"), datum.getDynamicObjectCollection("qtsfentity"));
            }
            validateContextMap.put(TYSB_INFO, tysbInfoMap);
            // 加入通用综合申报表数据
            validateContextMap.put(TYSB_SBB_INFO, TsateTysbbBussniess.getTysbbInfoBySbbIds(getIdList("id", declares)));
            // 加入历史申报通用综合申报表数据
            validateContextMap.put(TYSB_HISTORY_SBB_INFO, TsateTysbbBussniess.getTysbbInfoByFilters(getTysbHistoryFilter(getIdList(ORG_ID, declares))));
        } else if ("specialValidWhsyjsf".equals(validateMethod)) {
            validateContextMap.put(WHSYJSF_SBB_INFO, TsateWhsyjsfBussiness.getWhsyjsfsbbInfoBySbbIds(getIdList("id", declares)));
        }
        return validateContextMap;
    }

    /**
     * 所有支持通用综合申报的云平台，都要进行通用综合申报特殊校验
     */
    public void specialValidTysb(DynamicObject declare, Map<Long, SupplierEnum> declareSuppliers, SupplierEnum supplier, DeclareTypeEnum declareType, Map<Long, String> failMsgs,
                                 Map<Long, String> riskMsgs, Map<String, Object> context) {
        long declareId = declare.getLong("id");
        String orgName = declare.getString("org.name");
        long orgId = declare.getLong("org.id");
        // The caller must store the map from buildValidateContextMap under this key; a subclass
        // instance such as the SZYH service uses its own class name.
        Map<String, Object> tysbValidateData = (Map<String, Object>)context.get(this.getClass().getName() + "_" + TYSP_METHOD_NAME);
        Map<Long, List<DynamicObject>> tysbSbbInfo = (Map<Long, List<DynamicObject>>)tysbValidateData.get(TYSB_SBB_INFO);
        Map<Long, List<DynamicObject>> tysbHistorySbbInfo = (Map<Long, List<DynamicObject>>)tysbValidateData.get(TYSB_HISTORY_SBB_INFO);
        SupplierTysbbSupportTaxTypeEnum supportTaxTypeEnum = SupplierTysbbSupportTaxTypeEnum.getTysbbSupportTaxBySupplierAndDeclareType(supplier, declareType);
        // 不支持的，不在此校验器处理
        if (supportTaxTypeEnum == null) {
            return;
        }
        // 支持申报的税费品目
        List<String> supportDeclareType = supportTaxTypeEnum.getTaxTypes();
        // The declared item rows for this declaration; with no rows there is nothing to check.
        List<DynamicObject> tysbSbbInfoObjects = tysbSbbInfo.get(declareId);
        // 不为空才校验税费品目
        if (CollectionUtils.isEmpty(tysbSbbInfoObjects)) {
            return;
        }
        // Every declared item name must be in the supported list for this supplier and type. For
        // example, items {A, B} against a supported list {A} fail with the enum's message,
        // formatted with the org name.
        List<String> sbbZspmNames = tysbSbbInfoObjects.stream().map(item -> item.getString("zspm")).collect(Collectors.toList());
        if (!supportDeclareType.containsAll(sbbZspmNames)) {
            failMsgs.put(declareId, String.format(supportTaxTypeEnum.getFailMsg(), orgName));
            return;
        }
        Map<Long, DynamicObjectCollection> tysbInfo= (Map<Long, DynamicObjectCollection>)tysbValidateData.get(TYSB_INFO);
        // An org with no configured items needs none declared together.
        DynamicObjectCollection tysbInfoObjects = tysbInfo.getOrDefault(orgId, new DynamicObjectCollection());
        // Earlier sheets of the same org, used only by the exception for the fund item below.
        List<DynamicObject> tysbHistorySbbInfoObjects = tysbHistorySbbInfo.get(orgId);
        // 按申报表品目的所属期起止分组，逐个期间校验
        Map<String, List<DynamicObject>> groupBySq = tysbSbbInfoObjects.stream().collect(Collectors.groupingBy(item -> DateUtils.format(item.getDate("startdate")) + ","
                + DateUtils.format(item.getDate("enddate"))));
        for (Map.Entry<String, List<DynamicObject>> entry : groupBySq.entrySet()) {
            String dateSplicing = entry.getKey();
            String[] dateStrings = dateSplicing.split(",");
            Date skssqq = DateUtils.stringToDate(dateStrings[0]);
            Date skssqz = DateUtils.stringToDate(dateStrings[1]);
            List<String> sbbZspmName = entry.getValue().stream().map(item -> item.getString("zspm")).collect(Collectors.toList());
            // 根据所属期起止判断申报周期
            TaxPeriodType taxLimit = DateUtils.getTaxLimit3(skssqq, skssqz);
            List<String> zspmNames = new ArrayList<>(8);
            // Builds the list of items the org must declare together for this period. An item
            // counts only if its period code matches, it is supported, and its effective range
            // covers the whole period.
            for (DynamicObject infoObject : tysbInfoObjects) {
                Date startDate = infoObject.getDate("effectivestart");
                Date endDate = infoObject.getDate("effectiveend");
                String taxPeriod = infoObject.getString("taxperiod");
                // 按次申报的周期转换为单次周期编码
                if ("count".equals(taxPeriod)) {
                    taxPeriod = TaxPeriodType.SINGLE.getCode();
                }
                String zspmName = infoObject.getString("collectrate.name");
                // A "count" item matches only when taxLimit is SINGLE, because of the mapping
                // above.
                if (taxLimit != null && taxLimit.getCode().equals(taxPeriod) && supportDeclareType.contains(zspmName)) {
                    Date[] intersectionDate = DateUtils.getIntersectionDate(skssqq, skssqz, startDate, endDate);
                    // 有效期与本次所属期的交集须与所属期完全一致，才需要一同申报
                    if (intersectionDate == null || intersectionDate[0] == null
                            || intersectionDate[1] == null
                            || !(intersectionDate[0].compareTo(skssqq) == 0  && intersectionDate[1].compareTo(skssqz) == 0)) {

                        continue;
                    }
                    zspmNames.add(zspmName);
                }
            }
            // 以及特殊情况，相同所属期已有历史申报时，允许不含地方水利建设基金
            if (DeclareTypeEnum.QTSF_TYSBB == declareType && !sbbZspmName.containsAll(zspmNames)) {
                if (!CollectionUtils.isEmpty(tysbHistorySbbInfoObjects)) {
                    // Looks for an earlier sheet of this org whose start and end equal this
                    // group's period exactly; rows missing either date are skipped.
                    Optional<DynamicObject> result = tysbHistorySbbInfoObjects.stream().filter(s -> s.getDate("startdate") != null && s.getDate("enddate") != null)
                            .filter(s -> s.getDate("startdate").compareTo(skssqq) == 0 && s.getDate("enddate").compareTo(skssqz) == 0).findFirst();
                    // If the fund item was left out and such a sheet exists, it is dropped from
                    // the required list. When the rest is all declared, this period passes and the
                    // next group is checked.
                    if (!sbbZspmName.contains("地方水利建设基金") && result.isPresent()) {
                        zspmNames.remove("地方水利建设基金");
                        if (sbbZspmName.containsAll(zspmNames)) {
                            continue;
                        }
                    }
                }
                // The message names the union of declared and required items; the set removes
                // duplicates, so its order is not fixed.
                Set<String> errorZspms = new HashSet<>(16);
                errorZspms.addAll(sbbZspmName);
                errorZspms.addAll(zspmNames);
                StringBuilder builder = new StringBuilder();
                for (String name : errorZspms) {
                    builder.append(name).append("、");
                }
                // Removes the trailing separator: names A and B give "A、B、", which becomes "A、B"
                // before the formatted text is appended.
                builder.deleteCharAt(builder.length()-1).append(String.format(ResManager.loadKDString("需一同申报，请调整申报表后再申报：%s不符合。", "AbstractDeclareValidateService_1", "taxc-tsate-business"), orgName));
                // This replaces any message an earlier period group stored for this declaration.
                failMsgs.put(declareId, builder.toString());
            }
        }
    }

    /**
     * Reads the rows loaded for this declaration under the specialValidWhsyjsf context key; no
     * data for the batch or for this declaration means no check.
     */
    public void specialValidWhsyjsf(DynamicObject declare, Map<Long, String> failMsgs, Map<String, Object> context) {
        long declareId = declare.getLong("id");
        Map<String, Object> tysbValidateData = (Map<String, Object>)context.get(this.getClass().getName() + "_specialValidWhsyjsf");
        Map<Long, List<Map<String, Object>>> whsyjsfSbbInfo = (Map<Long, List<Map<String, Object>>>)tysbValidateData.get(WHSYJSF_SBB_INFO);
        if (CollectionUtils.isEmpty(whsyjsfSbbInfo)) {
            return;
        }
        List<Map<String, Object>> whsyjsfSbbInfoObjects = whsyjsfSbbInfo.get(declareId);
        if (CollectionUtils.isEmpty(whsyjsfSbbInfoObjects)) {
            return;
        }

        // Only the rows with ewblxh "1" and "3" matter for this check.
        List<Map<String, Object>> groups = whsyjsfSbbInfoObjects.stream().filter(item -> "1".equals(item.get("ewblxh")) || "3".equals(item.get("ewblxh"))).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(groups)) {
            // Maps each row number to its isshow flag; if a row number repeats, the first value is
            // kept. For example, row 1 shown "1" and row 3 shown "0" passes; both "1" fails.
            Map<Object, Object> sbbIsShows = groups.stream().collect(Collectors.toMap(d -> d.get("ewblxh"), d -> d.get("isshow"), (k, v) -> k));
            // 第1行与第3行同时展示时，不支持申报
            if ("1".equals(sbbIsShows.get("1")) && "1".equals(sbbIsShows.get("3"))) {
                failMsgs.put(declareId, ResManager.loadKDString("暂不支持文化事业建设费合并申报，请重新选择数据。","AbstractDeclareValidateService_10","taxc-tsate-business"));
            }
        }
    }

    /**
     * ccxws 类型申报表的特殊校验
     */
    public void specialValidateCcxws(List<DynamicObject> declares, Map<Long, SupplierEnum> declareChannels, Map<Long, String> failMsgs) {
        // These three maps are filled once for the whole batch, then shared with every ccxws
        // declaration below.
        Map<Long, Boolean> statusMap = new HashMap<>(16);
        Map<String, Set<String>> taxTypesMap = new HashMap<>(16);
        Map<String, Boolean> isDetailMap = new HashMap<>(16);
        // 获取组织房产税、城镇土地使用税的启用状态
        // 获取申报对应的申报表品目
        // 获取申报是否为明细申报
        getOhterTaxInfo(declares, statusMap, taxTypesMap,isDetailMap);
        for (DynamicObject declare : declares) {
            String type  = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
            Long declareId = declare.getLong("id");
            StringBuilder failMsg = new StringBuilder();
            // Only declarations whose derived type is ccxws are checked; the others are ignored
            // here.
            if ("ccxws".equals(type)) {
                TsateCcxwsBussiness.declareValidate(failMsg, declare, statusMap, taxTypesMap, isDetailMap, declareChannels);
                // The helper appends to failMsg; an empty builder means the declaration passed.
                if (failMsg.length() > 0) {
                    failMsgs.put(declareId, failMsg.toString());
                }
            }

        }
    }

    /**
     * 财务报表的更正申报不允许与其他申报表批量申报
     * 更正申报可以与非财务报表批量申报
     * @param declares
     * @param failMsgs
     */
    public void specialValidateCwbb(List<DynamicObject> declares, Map<Long, String> failMsgs) {
        // Declaration types counted as financial statements, taken from the template type map
        // under "cwbs".
        List<String> types = Arrays.asList(TaxcTemplateTypeConstant.getTypeMap().get("cwbs"));
        List<DynamicObject> cwbbDeclares  = new ArrayList<>();
        for(DynamicObject declare : declares){
            String type  = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
            if(types.contains(type)){
                String versionType = declare.getString("versiontype");
                if ("gzsb".equals(versionType)) {
                    cwbbDeclares.add(declare);
                }
            }
        }
        // One correction (gzsb) report submitted alone passes. In a batch of two or more, every
        // correction report fails, while the other declarations in the batch get no message from
        // here.
        if(cwbbDeclares.size() > 0 && declares.size() > 1){
            for(DynamicObject cwbbDeclare : cwbbDeclares){
                StringBuilder erroMsg = new StringBuilder();
                Long declareId = cwbbDeclare.getLong("id");
                erroMsg.append(String.format(ResManager.loadKDString("财务报表版本类型为“更正申报”的记录不支持批量申报：%s不符合条件。", "AbstractDeclareValidateService_9", "taxc-tsate-business"), getDeclareDescr(cwbbDeclare)));
                failMsgs.put(declareId, erroMsg.toString());
            }
        }
    }

    /**
     * 获取组织房产税、城镇土地使用税的启用状态，申报表品目以及是否明细申报
     * @param declareDyns
     * @param taxEnableMap
     * @param taxTypesMap
     * @param isDetailMap
     */
    private void getOhterTaxInfo(List<DynamicObject> declareDyns, Map<Long, Boolean> taxEnableMap, Map<String, Set<String>> taxTypesMap, Map<String, Boolean> isDetailMap) {
        // Collects org and declaration ids across the batch so each lookup runs once. An org value
        // that is neither an object nor a Long adds null to the list.
        List<Long> orgIds = new ArrayList<>(8);
        List<String> declareIds = new ArrayList<>(8);
        for (DynamicObject dyn : declareDyns) {
            orgIds .add(getPropertyIdFromDeclare(dyn, "org"));
            declareIds.add(dyn.getString("id"));
        }
        // Enable status is requested only for the fcs and cztdsys tax types.
        taxEnableMap.putAll(BastaxTaxorgBusiness.queryTaxTypesEnableStatus(orgIds, "fcs,cztdsys"));
        taxTypesMap.putAll(TsateCcxwsBussiness.queryCcxwsSbbTaxType(declareIds));
        isDetailMap.putAll(TsateCcxwsBussiness.queryCcxwsIsDetailDeclare(declareIds));

    }

    /**
     * Returns an empty list for an empty batch; otherwise one Long per declaration, in order,
     * duplicates kept.
     */
    public static List<Long> getIdList(String idKey, List<DynamicObject> declares) {
        if (CollectionUtils.isEmpty(declares)) {
            return new ArrayList<>();
        }
        return declares.stream().map(declare -> declare.getLong(idKey)).collect(Collectors.toList());
    }

    /**
     * Matches earlier sheets of type qtsf_fsstysbb belonging to any of the given orgs.
     */
    public static QFilter[] getTysbHistoryFilter(List<Long> orgIds) {
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter typeFilter = new QFilter("type", "=", "qtsf_fsstysbb");
        return new QFilter[]{orgFilter, typeFilter};
    }

    /**
     * A declaration must be audited (billstatus "C"). Its declaration status must then be editing
     * or declarefailed; SZYH also accepts submitted. Only after both checks pass is the pay date
     * looked at.
     */
    public void validateStatus(List<DynamicObject> declares, Map<Long, SupplierEnum> declareChannels, Map<Long, String> failMsg) {
        for (DynamicObject declare : declares) {
            StringBuilder erroMsg = new StringBuilder();
            Long declareId = declare.getLong("id");
            String  billStatus = declare.getString("billstatus");
            SupplierEnum supplier = declareChannels.get(declareId);
            if(!"C".equals(billStatus)){
                erroMsg.append(String.format(ResManager.loadKDString("已审核的申报表才能提交申报：%s不符合条件。", "AbstractDeclareValidateService_2", "taxc-tsate-business"), getDeclareDescr(declare)));
                failMsg.put(declareId, erroMsg.toString());
            }else{
                if(SupplierEnum.SZYH == supplier) {
                    if(!("editing".equals(declare.getString("declarestatus")) || "declarefailed".equals(declare.getString("declarestatus")) || "submitted".equals(declare.getString("declarestatus")))) {
                        erroMsg.append(String.format(ResManager.loadKDString("只有申报状态为“未申报”、“申报失败”或“已提交待申报”的记录，才能进行申报操作：%s不符合条件。", "AbstractDeclareValidateService_4", "taxc-tsate-business"), getDeclareDescr(declare)));
                        failMsg.put(declareId, erroMsg.toString());
                        // Skips the pay-date check, so each declaration gets at most one status
                        // message.
                        continue;
                    }
                } else if (!("editing".equals(declare.getString("declarestatus")) || "declarefailed".equals(declare.getString("declarestatus")))) {
                    erroMsg.append(String.format(ResManager.loadKDString("只有申报状态为“未申报”或“申报失败”的记录，才能进行申报操作：%s不符合条件。", "AbstractDeclareValidateService_5", "taxc-tsate-business"), getDeclareDescr(declare)));
                    failMsg.put(declareId, erroMsg.toString());
                    continue;
                }
                Date payDate = declare.getDate("paydate");
                // 缴款方式为2时，预约缴款日期不能早于当前日期，早于时给出提示，阻止提交
                if("2".equals(declare.getString("paytype")) && payDate != null){
                    // Today is formatted and parsed back with the yyyy-MM-dd pattern, so any pay
                    // date before today fails; a pay date of today passes.
                    boolean isbefore = payDate.compareTo(DateUtils.stringToDate(DateUtils.format(new Date())
                            , "yyyy-MM-dd")) < 0;
                    if(isbefore) {
                        erroMsg.append(String.format(ResManager.loadKDString("直连申报日期不能晚于预约缴款日期：%s不符合条件。", "AbstractDeclareValidateService_6", "taxc-tsate-business"), getDeclareDescr(declare)));
                        failMsg.put(declareId, erroMsg.toString());
                    }
                }
            }
        }
    }

    /**
     * Risk findings go to a separate map, not to the failure map, so a risk-flagged declaration is
     * not rejected here.
     */
    public void validateRisk(List<DynamicObject> declares, Map<Long, String> riskMsgs) {
        for(DynamicObject declare : declares){
            String riskstatus = declare.getString("riskcontent");
            Long declareId = declare.getLong("id");
            if("abnormal".equals(riskstatus)){
                StringBuilder riskMsg = new StringBuilder();
                riskMsg.append(getDeclareDescr(declare)).append(ResManager.loadKDString(" 风险提示异常，确定继续申报吗?", "AbstractDeclareValidateService_7", "taxc-tsate-business"));
                riskMsgs.put(declareId, riskMsg.toString());
            }
        }
    }

    /**
     * Text is built from nsrmc, the period start and end in yyyy-MM-dd form, and the name of the
     * declaration type.
     */
    protected StringBuilder getDeclareDescr(DynamicObject declare) {
        String  type  = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
        String typeName = DeclareTypeEnum.valueOfCode(type).getName();
        String skssqq = DateUtils.format(declare.getDate("skssqq"), "yyyy-MM-dd");
        String skssqz = DateUtils.format(declare.getDate("skssqz"), "yyyy-MM-dd");
        String orgName = declare.getString("nsrmc");
        String t = ResManager.loadKDString("%1$s %2$s 至 %3$s %4$s。", "AbstractDeclareValidateService_8", "taxc-tsate-business");
        StringBuilder descr = new StringBuilder(String.format(t, orgName, skssqq, skssqz, typeName));
        return descr;
    }

    /**
     * Handles both a loaded reference (reads its id) and a raw Long; any other value, including
     * none, gives null.
     */
    protected Long getPropertyIdFromDeclare(DynamicObject declareMain, String property){
        Object data = declareMain.get(property);
        if (data instanceof DynamicObject) {
            return declareMain.getLong(property + ".id");
        }else if (data instanceof Long) {
            return (Long) data;
        }
        return null;
    }
}
