/*
 * Wraps the multi-version declaration data service so this app can read and update declaration
 * main records, look up each record's model version, and decide whether a filing crosses tax
 * regions. The query wrappers come in pairs: the ThrowEx variants pass the TaxResult to a checker
 * that throws, while the NotThrowEx variants log the result and return null or an empty
 * collection. The update wrappers and the event trigger pass the fixed app id CURRENT_APPID. The
 * field readers pick version 3 or version 2 field names by comparing the record's entity name with
 * MODEL3_ENTITY_NUMBER.
 */
package kd.taxc.tsate.business.declare.declaremain;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.bdtaxr.business.tpo.DeclareMainTableBusiness;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.servicehelperutils.ServiceHelperBaseUtils;

/**
 * 申报表单3.0相关基础逻辑
 */
public class DeclarationMainFormBusniess {

    private static Log logger = LogFactory.getLog(DeclarationMainFormBusniess.class);

    /**当前应用的appid*/
    protected static final String CURRENT_APPID = "tsate";
    /**3.0的报表模型实体编码*/
    protected static final String MODEL3_ENTITY_NUMBER = "tpo_declare_main_tsc";


    /**
     * 查询申报主表数据时一些属性id
     * @param declareMain 申报主表数据
     * @param property 属性
     * @return Long
     */
    public static Long getPropertyIdFromDeclare(DynamicObject declareMain, String property) {
        // declareMain must be non-null. A referenced object yields its id through the
        // "property.id" path, and a raw Long is returned as is. Anything else (null, a String, an
        // Integer) falls through to 0L, so callers never receive null.
        Object data = declareMain.get(property);
        // 属性id
        if (data instanceof DynamicObject) {
            return declareMain.getLong(property + ".id");
        }
        if (data instanceof Long) {
            return (Long) data;
        }
        // 默认值
        return 0L;
    }

    /**
     * 同步2.0数据到3.0
     * @param id 申报表单id
     */
    public static void syncModel2DataToModel3(Long id) {
        // Failures are logged at info level and swallowed, so the caller carries on even when the
        // version 3 copy was not updated.
        try {
            DeclareMainServiceHelper.syncModel2DataToModel3(Lists.newArrayList(id), null);
        } catch (Exception e) {
            logger.info("2.0更新通知同步3.0接口异常：msg={}", ExceptionUtil.toString(e));
        }
    }

    /**
     * 手动触发2.0事件
     * @param declare declare
     * @param operate operate
     */
    public static void fireModel2DeclareMainChangeEvent(DynamicObject declare, DeclareOperationEnum operate) {
        try {
            // A null record is ignored without logging, and any exception from building or firing
            // the event is logged and swallowed.
            if (declare == null) {
                return;
            }
            List<Long> ids = Lists.newArrayList(declare.getLong("id"));
            List<DynamicObject> declareList = Lists.newArrayList(declare);
            // The event is tagged MODEL2 whatever entity the record actually belongs to, and it
            // carries the single id together with the record itself.
            DeclareMainTableBusiness.triggerDeclareMainEvent(ids, declareList, ModelVersionEnum.MODEL2,
                    operate, CURRENT_APPID, null);
        } catch (Exception e) {
            logger.info("发生2.0主表状态改变失败：msg={}", ExceptionUtil.toString(e));
        }
    }

    /**
     * 根据申报表id查询申报数据
     * @param id 申报表id
     * @return DeclareResponseModel
     */
    public static DeclareResponseModel queryDeclareDataById(Long id) {
        try {
            TaxResult<DeclareResponseModel> taxResult = MultiDeclareDataServiceHelper.queryDeclareDataById(id);
            // A failed result is only logged, and its data, possibly null, is still returned. Only
            // a thrown exception is turned into a KDBizException carrying the cause's message.
            if (!ServiceHelperBaseUtils.checkTaxResult(taxResult)) {
                ServiceHelperBaseUtils.logTaxResultInfo(taxResult, "queryDeclareDataById");
            }
            return taxResult.getData();
        } catch (Exception e) {
            logger.info("2.0更新通知同步3.0接口异常：msg={}", ExceptionUtil.toString(e));
            throw new KDBizException("queryDeclareData error：" + e.getMessage());
        }
    }

    /**
     * 查询主表数据（有异常）
     * @param ids ids
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> queryByIdsThrowEx(List<Long> ids) {
        TaxResult<List<DynamicObject>> listTaxResult = queryDeclareMainByIds(ids);
        // 有异常直接抛出异常
        ServiceHelperBaseUtils.checkTaxResultAndThrowEx(listTaxResult, ResManager.loadKDString("调用申报表查询接口异常：%s。", "DeclarationMainFormBusniess_0", "taxc-tsate-business", listTaxResult.getMessage()));
        return listTaxResult.getData();
    }

    /**
     * 查询主表数据（有异常）
     * @param id id
     * @return DynamicObject
     */
    public static DynamicObject queryOnByIdThrowEx(Long id) {
        TaxResult<List<DynamicObject>> listTaxResult = queryDeclareMainByIds(Collections.singletonList(id));
        // 有异常直接抛出异常
        ServiceHelperBaseUtils.checkTaxResultAndThrowEx(listTaxResult, ResManager.loadKDString("调用申报表查询接口异常：%s。", "DeclarationMainFormBusniess_0", "taxc-tsate-business", listTaxResult.getMessage()));
        // Returns the first record, or null when the service found nothing for the id.
        return getOneDataByResult(listTaxResult);
    }

    /**
     * 更新主表数据
     * @param declares declares
     */
    public static void updateDeclareMainTable(List<DynamicObject> declares, DeclareOperationEnum operate) {
        TaxResult<List<DynamicObject>> listTaxResult = null;
        try {
            // An exception from the service is logged and rethrown as a localized KDBizException.
            // A result that comes back marked as failed is only logged below and does not throw.
            listTaxResult = MultiDeclareDataServiceHelper.updateDeclareMainTable(declares, operate, CURRENT_APPID);
        } catch (Exception e) {
            logger.error("updateSingleDeclareMainTable error{} ：", ExceptionUtil.toString(e));
            throw new KDBizException(ResManager.loadKDString("调用申报表更新接口异常。", "DeclarationMainFormBusniess_1", "taxc-tsate-business"));
        }
        // 有异常直接记录日志
        if (!ServiceHelperBaseUtils.checkTaxResult(listTaxResult)) {
            ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryOneByIdNotThrowEx");
        }
    }

    /**
     * 更新主表数据
     * @param declare declare
     */
    public static void updateSingleDeclareMainTable(DynamicObject declare, DeclareOperationEnum operate) {
        TaxResult<List<DynamicObject>> listTaxResult = null;
        try {
            // The single record is wrapped in a one-element list and goes through the same update
            // call and error handling as the list version.
            listTaxResult = MultiDeclareDataServiceHelper.updateDeclareMainTable(Lists.newArrayList(declare), operate, CURRENT_APPID);
        } catch (Exception e) {
            logger.error("updateSingleDeclareMainTable error{} ：", ExceptionUtil.toString(e));
            throw new KDBizException(ResManager.loadKDString("调用申报表更新接口异常。", "DeclarationMainFormBusniess_1", "taxc-tsate-business"));
        }
        // 有异常直接记录日志
        if (!ServiceHelperBaseUtils.checkTaxResult(listTaxResult)) {
            ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryOneByIdNotThrowEx");
        }
    }

    /**
     * 查询主表数据
     * @param id id
     * @return DynamicObject
     */
    public static DynamicObject queryOneByIdNotThrowEx(Long id) {
        // Returns null in two cases, a failed result (which is logged) and a successful result
        // with no matching record (which is not logged).
        TaxResult<List<DynamicObject>> listTaxResult = queryDeclareMainByIds(Collections.singletonList(id));
        if (ServiceHelperBaseUtils.checkTaxResult(listTaxResult)) {
            return getOneDataByResult(listTaxResult);
        }
        ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryOneByIdNotThrowEx");
        return null;
    }

    /**
     * 获取单个对象的版本（不抛异常）
     * @param declare 对象
     * @return ModelVersionEnum
     */
    public static ModelVersionEnum getOneModelVersionByObj(DynamicObject declare) {
        // declare must be non-null because its id is read below. getOneModelVersionStringByObj
        // adds that guard.
        TaxResult<Map<Long, ModelVersionEnum>> result = queryModelVersionByObjs(Lists.newArrayList(declare));
        // A successful but empty map also falls through to the logging line. A map that lacks this
        // record's id returns null from get.
        if (ServiceHelperBaseUtils.checkTaxResult(result) && !result.getData().isEmpty()) {
            return result.getData().get(declare.getLong("id"));
        }
        ServiceHelperBaseUtils.logTaxResultInfo(result, "getOneModelVersionByObj");
        return null;
    }

    /**
     * 获取单个对象的版本字符串（不抛异常）
     * @param declare 对象
     * @return String
     */
    public static String getOneModelVersionStringByObj(DynamicObject declare) {
        // Both a null record and an unknown version map to the empty string, so callers can
        // compare the result without a null check.
        if (declare == null) {
            return "";
        }
        ModelVersionEnum versionEnum = getOneModelVersionByObj(declare);
        return versionEnum == null ? "" : versionEnum.getVersion();
    }

    /**
     * 获取3.0的申报类型（预缴申报/...）
     * @param mainObj 申报主表
     * @return String
     */
    public static String getDeclareTypeByModel3(DynamicObject mainObj) {
        // A version 3 record stores the declaration type as the id of its templatetype reference,
        // and a version 2 record stores it in "type". For example, an entity named
        // tpo_declare_main_tsc reads templatetype.id, while any other entity name reads type.
        if (MODEL3_ENTITY_NUMBER.equals(mainObj.getDataEntityType().getName())) {
            return mainObj.getString("templatetype.id");
        }
        // 2.0的字段
        return mainObj.getString("type");
    }

    /**
     * 获取3.0的申报方式（自行申报/...）
     * @param mainObj  申报主表
     * @return String
     */
    public static String getDeclareMethodByModel3(DynamicObject mainObj) {
        // This uses the same entity-name switch: version 3 reads declaremethod and version 2 reads
        // declaretype.
        if (MODEL3_ENTITY_NUMBER.equals(mainObj.getDataEntityType().getName())) {
            return mainObj.getString("declaremethod");
        }
        // 2.0的字段
        return mainObj.getString("declaretype");
    }



    /**
     * 查询主表数据（不抛异常）
     * @param ids ids
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> queryByIdsNotThrowEx(List<Long> ids) {
        TaxResult<List<DynamicObject>> listTaxResult = queryDeclareMainByIds(ids);
        // 有异常记录日志并返回空列表
        if (ServiceHelperBaseUtils.checkTaxResult(listTaxResult)) {
            return listTaxResult.getData();
        } else {
            ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryByIdsNotThrowEx");
            return new ArrayList<>();
        }
    }

    private static TaxResult<List<DynamicObject>> queryDeclareMainByIds(List<Long> ids) {
        return MultiDeclareDataServiceHelper.queryDeclareMainByIds(ids);
    }

    /**
     * 根据申报表单id查询申报版本
     *
     * @param ids ids
     * @return Map<Long, ModelVersionEnum>
     */
    public static Map<Long, ModelVersionEnum> queryModelVersionByIds(List<Long> ids) {
        TaxResult<Map<Long, ModelVersionEnum>> taxResult = queryModelVersionByIdsResult(ids);
        // Unlike most fallbacks here, a failed result is not logged. The caller just receives an
        // empty map.
        if (ServiceHelperBaseUtils.checkTaxResult(taxResult)) {
            return taxResult.getData();
        }
        return new HashMap<>(8);
    }

    /**
     * 根据申报表单id查询单个申报版本
     *
     * @param id id
     * @return ModelVersionEnum
     */
    public static ModelVersionEnum queryOneModelVersionById(Long id) {
        TaxResult<Map<Long, ModelVersionEnum>> taxResult = queryModelVersionByIdsResult(Collections.singletonList(id));
        // The null-data guard covers a successful result with no payload. An id missing from the
        // map also gives null, and failures are not logged.
        if (ServiceHelperBaseUtils.checkTaxResult(taxResult) && taxResult.getData() != null) {
            return taxResult.getData().get(id);
        }
        return null;
    }


    /**
     * 根据对象查询申报版本
     * @param declares 对象
     * @return TaxResult<Map<Long, ModelVersionEnum>>
     */
    private static TaxResult<Map<Long, ModelVersionEnum>> queryModelVersionByObjs(List<DynamicObject> declares) {
        return MultiDeclareDataServiceHelper.queryModelVersionByObjs(declares);
    }

    private static TaxResult<Map<Long, ModelVersionEnum>> queryModelVersionByIdsResult(List<Long> ids) {
        return MultiDeclareDataServiceHelper.queryModelVersionByIds(ids);
    }

    /**
     * CollectionUtils.isEmpty treats null and empty lists alike, so both yield null. Records after
     * the first are ignored.
     */
    private static DynamicObject getOneDataByResult(TaxResult<List<DynamicObject>> listTaxResult) {
        List<DynamicObject> resultData = listTaxResult.getData();
        if (CollectionUtils.isEmpty(resultData)) {
            return null;
        }
        return resultData.get(0);
    }

    /**
     * 根据申报日期和报表申报状态查询申报主表
     * @param startDate startDate
     * @param endDate endDate
     * @param declareStatus 申报状态
     * @param payStatus 缴款状态
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> queryDeclareMainBySbrqAndStatus(Date startDate, Date endDate, List<String> declareStatus, List<String> payStatus) {
        TaxResult<List<DynamicObject>> listTaxResult = MultiDeclareDataServiceHelper.queryDeclareMainTableBySbrqAndStatus(startDate, endDate, declareStatus, payStatus);
        // Success returns the service's list. A failure is logged under this method's name and
        // replaced with an empty list, so callers can iterate without a null check.
        if (ServiceHelperBaseUtils.checkTaxResult(listTaxResult)) {
            return listTaxResult.getData();
        }
        ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryDeclareMainBySbrqAndStatus");
        return new ArrayList<>();
    }

    /**
     * 根据申报创建日期和报表申报状态查询申报主表
     * @param startDate startDate
     * @param endDate endDate
     * @param declareStatus 申报状态
     * @param payStatus 缴款状态
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> queryDeclareMainByCreateTimeAndStatus(Date startDate, Date endDate,
                                                                            List<String> declareStatus, List<String> payStatus) {
        TaxResult<List<DynamicObject>> listTaxResult =
                MultiDeclareDataServiceHelper.queryDeclareMainTableByCreateTimeAndStatus(startDate, endDate, declareStatus, payStatus);
        // This follows the same success-or-empty-list pattern, filtering on creation time instead
        // of filing date.
        if (ServiceHelperBaseUtils.checkTaxResult(listTaxResult)) {
            return listTaxResult.getData();
        }
        ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryDeclareMainByCreateTimeAndStatus");
        return new ArrayList<>();
    }

    /**
     * 根据申报表单状态查询申报主表
     *
     * @param declareStatus 申报状态
     * @param payStatus 缴款状态
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> queryDeclareMainByStatus(List<String> declareStatus, List<String> payStatus) {
        // This follows the same success-or-empty-list pattern, filtering only on the filing and
        // payment status lists.
        TaxResult<List<DynamicObject>> listTaxResult = MultiDeclareDataServiceHelper.queryDeclareMainTableByStatus(declareStatus, payStatus);
        if (ServiceHelperBaseUtils.checkTaxResult(listTaxResult)) {
            return listTaxResult.getData();
        }
        ServiceHelperBaseUtils.logTaxResultInfo(listTaxResult, "queryDeclareMainByStatus");
        return new ArrayList<>();
    }

    /**
     * 是否特殊申报,跨征收区
     *
     * @param sbbid 申报表id
     * @return boolean
     */
    public static boolean isSpecialLogin(Long sbbid) {
        TaxResult<DynamicObject> declareDataResult = MultiDeclareDataServiceHelper.queryDeclareDataById(sbbid);
        // Only a null TaxResult short-circuits to false. The success flag is not checked before
        // the data's tax authority and organization ids are read.
        if (declareDataResult == null) {
            logger.info("申报表不存在-sbb{}", sbbid);
            return false;
        }
        Long sbbTaxofficeId = declareDataResult.getData().getLong("taxauthority.id");
        Long orgId = declareDataResult.getData().getLong("org.id");
        return isSpecialLogin(orgId, sbbTaxofficeId);
    }
    /**
     * 是否特殊申报,跨征收区
     *
     * @param orgId 组织id
     * @param sbbTaxofficeId 申报表征收机关id
     * @return boolean
     */
    public static boolean isSpecialLogin(Long orgId, Long sbbTaxofficeId) {
        //获取组织下的内地纳税主体
        TaxmainDomain taxmainData = new TaxmainDomain();
        // The organization's tax subjects are loaded, then filtered with both boolean flags set
        // and the mainland taxation-system id. No match means the organization has no mainland
        // subject, and the method returns false.
        taxmainData.loadByOrgIds(Collections.singletonList(orgId));
        Map<Long, DynamicObject> taxmainMap = taxmainData.filterLoadedData(true, true
                , TaxationSysEnum.CHAIN_MAINLAND.getId());
        if (taxmainMap.size() <= 0) {
            logger.info("纳税主体不存在-org{}", orgId);
            return false;
        }
        // When several subjects match, the one taken is whichever the map yields first in its
        // iteration order.
        DynamicObject taxmainDyn = taxmainMap.values().toArray(new DynamicObject[0])[0];
        //纳税主体征收机关id
        Long orgTaxofficeId = taxmainDyn.getLong("taxoffice.id");
        // Compares primitive values rather than the Long objects, so equal ids held in distinct
        // boxes still count as the same office. A filing at the subject's own office is never
        // special.
        if (orgTaxofficeId.longValue() == sbbTaxofficeId.longValue()) {
            return false;
        }

        // Different offices are then mapped to their top-level offices through the shared config.
        // For example, offices 101 and 202 that both map to top 1 give false, while tops 1 and 2
        // give true, which marks a cross-region filing.
        TsateCommonConfig tsateCfg = TsateCommonConfig.getInstance();
        //申报表征收机关所属总局
        Long sbbTopTaxofficeId = tsateCfg.getTopTaxofficeId(sbbTaxofficeId);
        //纳税主体征收机关所属总局
        Long taxTopTaxofficeId = tsateCfg.getTopTaxofficeId(orgTaxofficeId);
        if (sbbTopTaxofficeId.longValue() != taxTopTaxofficeId.longValue()) {
            return true;
        }
        return false;
    }

}
