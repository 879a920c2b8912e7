/*
 * Checks property-and-behaviour tax declarations before direct filing and builds task parameter
 * maps for them. The query methods read each declaration's tax rows from "tcret_ccxws_zb_hb" and
 * its detail flag from "tcret_declare_main", and return maps keyed by the declaration id as a
 * string. Callers pass those maps, with org switch states and each declaration's channel, into
 * declareValidate, which appends localized messages to a shared StringBuilder and returns false on
 * the first failed rule. The two task builders change the caller's taskParams map in place and
 * return a list holding either that map or per-tax copies of it.
 */
package kd.taxc.tsate.business;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tcret.CcxwsTaxSourceDetailServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.enums.CcxwsSplitTypeEnums;
import kd.taxc.tsate.business.enums.CcxwsSupportTypeEnums;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.servicehelperutils.ServiceHelperBaseUtils;

import org.apache.commons.collections.CollectionUtils;

public class TsateCcxwsBussiness {
    private static final Log logger = LogFactory.getLog(TsateCcxwsBussiness.class);

    private static final String DATA_TYPE = "datatype";

    private static final String ID = "id";

    private static final String SBB_ID = "sbbid";

    private static final String DECLARE_TYPE = "declaretype";

    /**
     * Channel codes for which house tax and urban land use tax get a separate task for each tax;
     * any other channel gets one combined task with no tax type.
     */
    private static final List<String> FCTD_SPLIT_CHANNEL_NUMBERS= Arrays.asList(SupplierEnum.QXY.getCode()
            , SupplierEnum.YZF.getCode());

    /**
     * Suppliers that need a detail declaration whenever house tax or urban land use tax is
     * present.
     */
    private static final List<SupplierEnum> NEEDS_DETAIL_DECLARE_SUPPLIERS= Arrays.asList(SupplierEnum.SZYH
            , SupplierEnum.YZF);

    /**
     * Suppliers for which a declaration holding only one of house tax and land use tax is checked
     * against the org's switch state.
     */
    private static final List<SupplierEnum> FCTDS_NEED_HB_DECLARE= Arrays.asList(SupplierEnum.SZYH,SupplierEnum.ZWY);

    /**
     * Suppliers that reject house tax and urban land use tax in the same declaration.
     */
    private static final List<SupplierEnum> FCTDS_NEED_SINGLE_DECLARE= Collections.singletonList(SupplierEnum.YZF);

    /**
     * Taxes that a manually imported declaration (datatype "2") cannot carry, because it has no
     * tax source data.
     */
    private final static List<TaxEnum> NEED_CHECK_IMPORT = Arrays.asList(TaxEnum.FCS, TaxEnum.CZTDSYS, TaxEnum.YHS, TaxEnum.HBS);


    /**
     * 查询财产行为税的减免信息
     */
    public static DynamicObjectCollection queryCcxwsJmfbInfoBySbbId(String entityNumber,String fields, String sbbId){
        // Returns the fields named in the comma list for every row of the given entity whose sbbid
        // equals sbbId.
        return QueryServiceHelper.query(entityNumber,fields,new QFilter(SBB_ID,"=",sbbId).toArray());
    }

    /**
     * 财产行为税，申报校验
     */
    public static boolean declareValidate(StringBuilder message, DynamicObject declare,Map<Long,Boolean> statusMap,
                                          Map<String,Set<String>> taxTypesMap, Map<String, Boolean> isDetailMap ,Map<Long,SupplierEnum> declareChannels) {
        String orgName = declare.getString("org.name");
        // The && short-circuits, so the support check runs only if the import check passed, and at
        // most one message is appended per declaration.
        return validateIsImport(declare, message, orgName, taxTypesMap)
                && validateSupportTaxcType(declare, message, orgName, taxTypesMap,statusMap,isDetailMap,declareChannels);
    }

    /**
     * 支持的税种的正确性校验
     */
    private static boolean validateSupportTaxcType(DynamicObject declare, StringBuilder message, String orgName
            , Map<String,Set<String>> taxTypesMap,Map<Long,Boolean> statusMap,Map<String,Boolean> isDetailMap,Map<Long,SupplierEnum> declareChannels) {
        //未支持的税种则提示
        Set<String> taxTypes = taxTypesMap.getOrDefault(declare.getString(ID), new HashSet<>());
        // The set returned for argument -1 is the list each tax type is checked against; a type
        // not in it fails the declaration at once.
        Set<String> commonTypes = CcxwsSupportTypeEnums.getSupportTaxTypeBySize(-1);
        int size = taxTypes.size();
        StringBuilder hbMessage=new StringBuilder();
        StringBuilder commonMessage=new StringBuilder();
        boolean isFcsFlag=false;
        boolean hbMessageFlag= false;
        // The set of types allowed together for the current count of selected types; for example,
        // with two types it must hold both, or the combined-declaration message is raised after
        // the loop.
        Set<String> typeBySizeTypes= CcxwsSupportTypeEnums.getSupportTaxTypeBySize(size);
        Iterator<String> iterator = taxTypes.iterator();
        // Iteration order comes from the HashSet, so the order of names in the message is not
        // fixed. An empty set skips the loop and the method returns true.
        while (iterator.hasNext()){
            String type= iterator.next();
            hbMessage.append(type);
            // Joins names with "、" and, on the last name, swaps the final separator for the
            // localized "与"; for types A, B, C the text becomes "A、B与C", and a single type stays
            // just "A".
            if(iterator.hasNext()){
                hbMessage.append("、");
            }else{
                String hbMessageStr = hbMessage.toString();
                int indexOf = hbMessageStr.lastIndexOf("、");
                if(indexOf!=-1){
                    hbMessage.setLength(0);
                    hbMessage.append(hbMessageStr.substring(0, indexOf));
                    hbMessage.append(ResManager.loadKDString("与","TsateCcxwsBussiness_6","taxc-tsate-business"));
                    hbMessage.append(type);
                }
            }
            if(!commonTypes.contains(type)){
                commonMessage.append(type).append("、");
            }
            // This check runs inside the loop, so the first unsupported type returns at once and
            // the message names only that type. The substring drops its trailing "、".
            if(!StringUtils.isBlank(commonMessage.toString())){
                message.append(commonMessage.substring(0,commonMessage.length()-1))
                        .append(String.format(ResManager.loadKDString("暂不支持直连申报，请调整申报表后再申报：%s不符合。","TsateCcxwsBussiness_0", "taxc-tsate-business"),orgName))
                        .append(System.lineSeparator());
                return false;
            }

            // 如果是房产税和城镇土地使用税
            if (CcxwsSplitTypeEnums.CZFZTDS.getTaxTypes().contains(type)) {
                isFcsFlag= true;
            }
            if(!typeBySizeTypes.contains(type)){
                hbMessageFlag=true;
            }
        }
        // Any type not allowed for this count fails the whole declaration, and the message lists
        // every selected type.
        if(hbMessageFlag){
            message.append(hbMessage).append(String.format(ResManager.loadKDString("暂不支持同时申报，请调整申报表后再申报：%s不符合。",
                    "TsateCcxwsBussiness_1","taxc-tsate-business"),orgName))
                    .append(System.lineSeparator());
            return false;
        }else{
            // 判断当前的供应商类型是否需要走明细申报，进行校验
            if (isFcsFlag) {
                // The id must parse as a long. A declaration with no channel entry gets null,
                // which matches none of the supplier lists, so only the checks below that don't
                // depend on a supplier can fail it.
                SupplierEnum supplierEnum = declareChannels.get(Long.parseLong(declare.getString(ID)));
                if (NEEDS_DETAIL_DECLARE_SUPPLIERS.contains(supplierEnum)) {
                    // A missing detail flag counts as non-detail and fails suppliers that need
                    // detail filing.
                    Boolean isDetail = isDetailMap.getOrDefault(declare.getString(ID), false);
                    if (!isDetail) {
                        message.append(String.format(ResManager.loadKDString("非明细申报表暂不支持直连申报，请调整申报表后再申报：%s不符合。",
                                        "TsateCcxwsBussiness_2", "taxc-tsate-business"), orgName))
                                .append(System.lineSeparator());
                        return false;
                    }
                }
                // 只有一个税种且供应商需要合并申报时，需要判断房产税是否为独立税种
                if (size == 1 && FCTDS_NEED_HB_DECLARE.contains(supplierEnum)) {
                    Long orgId = declare.getLong("org.id");
                    Boolean enable = statusMap.get(orgId);
                    // No switch state for the org stops validation with a request to maintain it,
                    // before the value is unboxed below.
                    if (EmptyCheckUtils.isEmpty(enable)) {
                        message.append(String.format(ResManager.loadKDString("未查询到组织的房产税和土地税开关状态，请维护相关信息：%s不符合。",
                                        "TsateCcxwsBussiness_3", "taxc-tsate-business"), orgName))
                                .append(System.lineSeparator());
                        return false;
                    }
                    // When the switch is on, suppliers other than ZWY fail at once; ZWY passes
                    // only if no tax source exists for the selected tax.
                    if (enable) {
                        if (supplierEnum != SupplierEnum.ZWY) {
                            message.append(String.format(ResManager.loadKDString("房产税和土地使用税需要一同申报，请调整申报表后再申报：%s不符合。",
                                            "TsateCcxwsBussiness_4", "taxc-tsate-business"), orgName))
                                    .append(System.lineSeparator());
                            return false;
                        }
                        Date declareDate = declare.getDate("declaredate");
                        // The source category is "fcs" when house tax is among the types,
                        // otherwise "cztdsys".
                        String category= taxTypes.contains(TaxConstant.getFcsName())?"fcs":"cztdsys";
                        logger.info("房产税独立申报校验-参数：sbbno={},orgid={},category={}",declare.getString("billno"),orgId,category);
                        Long taxAuthorityId = declare.getLong("taxauthority.id");
                        TaxResult<List<Object>> taxSourceIdList = CcxwsTaxSourceDetailServiceHelper.queryFcsIdsByDeclareDate(Collections.singletonList(orgId),
                                declareDate, category, taxAuthorityId);
                        // The result is passed to the helper with code "200" and a retry message
                        // before its data is read.
                        ServiceHelperBaseUtils.checkTaxResultAndThrowEx(taxSourceIdList,"200", ResManager.loadKDString("获取税源数据失败，请稍后重试，或联系技术人员。","TsateCcxwsBussiness_8","taxc-tsate-business"));

                        logger.info("房产税独立申报校验-查询结果：sourceData={}",JSON.toJSONString(taxSourceIdList.getData()));
                        List<Object> sourceData = taxSourceIdList.getData();
                        // Tax sources found for this org, date and authority mean both taxes must
                        // be declared together, so the lone tax is rejected.
                        if (EmptyCheckUtils.isNotEmpty(sourceData)) {
                            message.append(String.format(ResManager.loadKDString("房产税和土地使用税需要一同申报，请调整申报表后再申报：%s不符合。",
                                            "TsateCcxwsBussiness_4", "taxc-tsate-business"), orgName))
                                    .append(System.lineSeparator());
                            return false;
                        }

                    }
                }
                // 勾选两个税种且供应商不支持同时申报时，提示报错信息
                if(size ==2 && FCTDS_NEED_SINGLE_DECLARE.contains(supplierEnum)){
                    message.append(String.format(ResManager.loadKDString("房产税和城镇土地使用税暂不支持同时申报，请调整申报表后再申报：%s不符合。",
                                    "TsateCcxwsBussiness_7", "taxc-tsate-business"), orgName))
                            .append(System.lineSeparator());
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Fails a declaration whose datatype is "2" when its tax types overlap the import-check list;
     * for example, a manual import holding stamp tax gets the missing-tax-source message and
     * false, while other datatypes always pass.
     */
    public static boolean validateIsImport(DynamicObject declare, StringBuilder message, String orgName, Map<String, Set<String>> taxTypesMap) {
        boolean isSuccess = true;
        String dataType = declare.getString(DATA_TYPE);
        Set<String> taxTypes = taxTypesMap.getOrDefault(declare.getString(ID), new HashSet<>());
        // Names come from the enum, so they must match the taxtype strings stored on the tax rows
        // for the intersection to find them.
        List<String> needCheckList = NEED_CHECK_IMPORT.stream().map(TaxEnum::getName).collect(Collectors.toList());
        if ("2".equals(dataType) && CollectionUtils.isNotEmpty(CollectionUtils.intersection(taxTypes, needCheckList))) {
            message.append(String.format(ResManager.loadKDString("手工引入的申报表数据缺少税源信息，暂不支持直连申报，请调整申报表后再申报：%s不符合。",
                    "TsateCcxwsBussiness_5", "taxc-tsate-business"), orgName)).append(System.lineSeparator());
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * [sbbid,taxtype]
     */
    public static Map<String, Set<String>> queryCcxwsSbbTaxType(List<String> ids){
        // Runs a single query for all ids and then matches rows per id, so the cost grows with ids
        // times rows.
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids);
        Map<String, Set<String>> map = new HashMap<>(16);
        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype", new QFilter[]{sbbidFilter});
        // With no rows at all, the map is empty and no id is a key; otherwise every requested id
        // gets a set, which may be empty.
        if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
            return map;
        }
        for (String id : ids) {
            Set<String> typeSet = new HashSet<>(16);
            for (DynamicObject ccxwsZb : tcretCcxwsZbs) {
                String sbbid = ccxwsZb.getString(SBB_ID);
                String taxtype = ccxwsZb.getString("taxtype");
                if (id.equals(sbbid) && (!typeSet.contains(taxtype))) {
                    typeSet.add(taxtype);
                }
            }
            map.put(id, typeSet);
        }
        return map;
    }

    /**
     * [sbbid,List<taxtype,sm,skssqq,skssqz>]
     */
    public static Map<String, List<Map<String,String>>> queryCcxwsSbbTaxInfo(List<String> ids){
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids);
        Map<String,  List<Map<String,String>>> map = new HashMap<>(16);
        // Unlike the type query, this keeps one entry per row, so repeated tax types stay in the
        // list.
        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype,sm,startdate,enddate", new QFilter[]{sbbidFilter});
        if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
            return map;
        }
        for (String id : ids) {
            List<Map<String,String>> infoList = new ArrayList<>(16);

            for (DynamicObject ccxwsZb : tcretCcxwsZbs) {
                if (!id.equals(ccxwsZb.getString(SBB_ID))) {
                    continue;
                }
                Map<String,String> info = new HashMap<>();
                info.put("taxtype",ccxwsZb.getString("taxtype"));
                info.put("sm",ccxwsZb.getString("sm"));
                // Period start and end are formatted as yyyy-MM-dd under the keys skssqq and
                // skssqz.
                info.put("skssqq",DateUtils.format(ccxwsZb.getDate("startdate"),"yyyy-MM-dd"));
                info.put("skssqz",DateUtils.format(ccxwsZb.getDate("enddate"),"yyyy-MM-dd"));
                infoList.add(info);
            }
            map.put(id, infoList);
        }
        return map;
    }

    /**
     * [sbbid,taxtype]
     */
    public static Map<String, Set<TaxEnum>> queryCcxwsSbbTaxType2(List<String> ids){
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids);
        Map<String, Set<TaxEnum>> map = new HashMap<>(16);
        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype", new QFilter[]{sbbidFilter});
        // With no rows, the map has no keys, so callers fall back to an empty set.
        if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
            return map;
        }
        for (String id : ids) {
            Set<TaxEnum> typeSet = new HashSet<>(16);
            for (DynamicObject ccxwsZb : tcretCcxwsZbs) {
                String sbbid = ccxwsZb.getString(SBB_ID);
                String taxtype = ccxwsZb.getString("taxtype");
                // Converts the stored name to an enum; names with no enum match come back null and
                // are left out of the set.
                TaxEnum tax= TaxEnum.valueOfName(taxtype);
                if (id.equals(sbbid) && (!typeSet.contains(tax)) && Objects.nonNull(tax)) {
                    typeSet.add(tax);
                }
            }
            map.put(id, typeSet);
        }
        return map;
    }

    /**
     * [sbbid,detaildeclare]
     */
    public static Map<String, Boolean> queryCcxwsIsDetailDeclare(List<String> ids){
        // Ids are converted to Long for the filter, so a non-numeric id throws
        // NumberFormatException before any query runs.
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids.stream().map(id -> Long.valueOf(id)).collect(Collectors.toList()));
        Map<String, Boolean> map = new HashMap<>(16);
        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_declare_main", "sbbid,detaildeclare", new QFilter[]{sbbidFilter});
        // With no rows, ids are absent, and validation reads the absence as non-detail.
        if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
            return map;
        }
        for (String id : ids) {
            Boolean isDetail= false;
            for (DynamicObject ccxwsZb : tcretCcxwsZbs) {
                String sbbid = ccxwsZb.getString(SBB_ID);
                String detailInfo = ccxwsZb.getString("detaildeclare");
                // Only the text "true" counts as detail; the loop stops at the first matching row,
                // and an id with no matching row maps to false.
                if (id.equals(sbbid) && Boolean.TRUE.toString().equals(detailInfo)) {
                    isDetail= true;
                    break;
                }
            }
            map.put(id, isDetail);
        }
        return map;
    }

    /**
     * 根据申报表构造任务参数
     */
    @Deprecated
    public static List<Map<String,Object>> getTaskParamByDeclareMain(DynamicObject declareMain,Map<String,Object> taskParams) {
        // Returns a list of task maps; declarations that are not CCXWS return the caller's map
        // unchanged as the only entry.
        List<Map<String,Object>> ccxwsTaskParams = new ArrayList<>(8);
        Long declareId = declareMain.getLong(ID);
        String type = declareMain.getString("type");
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(type);
        if (DeclareTypeEnum.CCXWS != declareType) {
            ccxwsTaskParams.add(taskParams);
            return ccxwsTaskParams;
        }
        Map<String, Set<TaxEnum>> ccxwsTax = queryCcxwsSbbTaxType2(Collections.singletonList(declareId.toString()));
        // A declaration without tax rows has no taxes to give tasks.
        Set<TaxEnum> taxs = ccxwsTax.getOrDefault(declareId.toString(), Collections.emptySet());
        for (TaxEnum tax : taxs) {
            Map<String, Object> taskMap = new HashMap<>(16);
            // Each pass writes into the shared taskParams, so taxes that match no branch still
            // leave their code and id in it.
            taskParams.put("taxtype", tax.getCode());
            taskParams.put("taxTypeId", tax.getId());
            // 印花税组装后结束
            if (tax == TaxEnum.YHS) {
                taskParams.put(DECLARE_TYPE, DeclareTypeEnum.YHS.getCode());
                taskParams.put("typeNumber", DeclareTypeEnum.YHS.getCode());
                ccxwsTaskParams.add(taskParams);
                break;
            }
            if (tax == TaxEnum.FCS || tax == TaxEnum.CZTDSYS) {
                taskParams.put(DECLARE_TYPE, DeclareTypeEnum.FCSCZTDSYS.getCode());
                // For channels outside the split list, the tax keys are removed and the shared map
                // becomes one combined task for both taxes.
                if (!FCTD_SPLIT_CHANNEL_NUMBERS.contains(taskParams.get("channelnumber"))) {
                    taskParams.remove("taxtype");
                    taskParams.remove("taxTypeId");
                    ccxwsTaskParams.add(taskParams);
                    break;
                }
                taskParams.put("typeNumber", tax.getCode());
                // Split channels get a copy per tax; for QXY with house and land tax the list
                // holds two maps, each with its own taxtype and typeNumber and declaretype
                // FCSCZTDSYS.
                taskMap.putAll(taskParams);
                ccxwsTaskParams.add(taskMap);
            }
        }
        return ccxwsTaskParams;
    }

    /**
     * Same flow as the deprecated builder, but the type comes from the model-3 lookup and more
     * tax-specific branches are checked; within one pass the first branch that matches wins.
     */
    public static List<Map<String,Object>> getTaskParamByDeclareMainModel3(DynamicObject declareMain, Map<String, Object> taskParams) {
        List<Map<String,Object>> ccxwsTaskParams = new ArrayList<>(8);
        Long declareId = declareMain.getLong(ID);
        String type = DeclarationMainFormBusniess.getDeclareTypeByModel3(declareMain);
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(type);
        // A yearly corporate income tax declaration on YZF becomes one task with the QYSDS base
        // tax code, before the CCXWS check.
        if (DeclareTypeEnum.QYSDSNB == declareType && SupplierEnum.YZF.getCode().equals(taskParams.get("channelnumber"))) {
            taskParams.put("taxtype", DeclareTaxType.QYSDS.getBaseTaxCode());
            taskParams.put("taxTypeId", TaxEnum.QYSDS.getId());
            taskParams.put(DECLARE_TYPE, DeclareTypeEnum.QYSDSNB.getCode());
            ccxwsTaskParams.add(taskParams);
            return ccxwsTaskParams;
        }
        if (DeclareTypeEnum.CCXWS != declareType) {
            ccxwsTaskParams.add(taskParams);
            return ccxwsTaskParams;
        }
        Map<String, Set<TaxEnum>> ccxwsTax = queryCcxwsSbbTaxType2(Collections.singletonList(declareId.toString()));
        // A declaration without tax rows has no taxes to give tasks.
        Set<TaxEnum> taxs = ccxwsTax.getOrDefault(declareId.toString(), Collections.emptySet());
        for (TaxEnum tax : taxs) {
            Map<String, Object> taskMap = new HashMap<>(16);
            taskParams.put("taxtype", tax.getCode());
            taskParams.put("taxTypeId", tax.getId());
            // Environmental protection tax on YZF uses its base tax code, its own declare type and
            // TCEPT as typeNumber, then stops the loop.
            if (tax == TaxEnum.HBS && SupplierEnum.YZF.getCode().equals(taskParams.get("channelnumber"))) {
                taskParams.put("taxtype", DeclareTaxType.HBS.getBaseTaxCode());
                taskParams.put(DECLARE_TYPE, tax.getDeclareType().getCode());
                taskParams.put("typeNumber", DeclareTypeEnum.TCEPT.getCode());
                ccxwsTaskParams.add(taskParams);
                break;
            }
            // Any tax with its own declare type becomes one task using that code for both keys,
            // and the loop stops.
            if (tax.getDeclareType() != null) {
                taskParams.put(DECLARE_TYPE, tax.getDeclareType().getCode());
                taskParams.put("typeNumber", tax.getDeclareType().getCode());
                ccxwsTaskParams.add(taskParams);
                break;
            }
            if (tax == TaxEnum.YHS) {
                taskParams.put(DECLARE_TYPE, DeclareTypeEnum.YHS.getCode());
                taskParams.put("typeNumber", DeclareTypeEnum.YHS.getCode());
                ccxwsTaskParams.add(taskParams);
                break;
            }
            // Resource tax on YZF is sent as SZYS_A and stops the loop; on other channels it falls
            // through without adding a task.
            if(tax == TaxEnum.SZYS && SupplierEnum.YZF.getCode().equals(taskParams.get("channelnumber"))){
                taskParams.put(DECLARE_TYPE, DeclareTypeEnum.SZYS_A.getCode());
                taskParams.put("typeNumber", DeclareTypeEnum.SZYS_A.getCode());
                ccxwsTaskParams.add(taskParams);
                break;
            }
            if (tax == TaxEnum.FCS || tax == TaxEnum.CZTDSYS) {
                taskParams.put(DECLARE_TYPE, DeclareTypeEnum.FCSCZTDSYS.getCode());
                if (!FCTD_SPLIT_CHANNEL_NUMBERS.contains(taskParams.get("channelnumber"))) {
                    taskParams.remove("taxtype");
                    taskParams.remove("taxTypeId");
                    ccxwsTaskParams.add(taskParams);
                    break;
                }
                taskParams.put("typeNumber", tax.getCode());
                // Copying into taskMap keeps earlier per-tax tasks from being overwritten when the
                // next pass changes taskParams.
                taskMap.putAll(taskParams);
                ccxwsTaskParams.add(taskMap);
            }
        }
        return ccxwsTaskParams;
    }
}
