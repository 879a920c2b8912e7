/*
 * Keeps one record per declaration (sbbid) in the popup entity and moves those records through the
 * statuses INIT, SELECTED, USED and VOID. initPopupData starts a round: it clears the
 * current-popup flag on older records and then saves a single INIT record that becomes the current
 * one. Later calls find the current record whose status may change into the target status and
 * write the new status and business data. Business data is stored as a JSON object whose
 * "formData" entry is itself a JSON string of PopupFromDataVo, and each reader decodes both
 * layers. All reads filter on sbbid, and most also filter on channel and the nowpopup flag.
 */
package kd.taxc.tsate.business.taxdialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.event.FKXXChangedEventBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.OptionTypeEnums;
import kd.taxc.tsate.common.constant.taxdialog.vo.PopupFromDataVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.SelectOptionVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 国地税弹窗数据处理类
 *
 * @ClassName TasteDeclarePopupBusiness
 * @Description 国地税弹窗数据处理类
 */
public class TasteDeclarePopupBusiness {

    /**
     * 实体名称
     */
    private static final String ENTITY_NAME = "tsate_pupupdata_declare";
    /**
     * 申报表ID
     */
    private static final String SBB_ID = "sbbid";
    /**
     * 渠道
     */
    private static final String CHANNEL = "channel";
    /**
     * 弹窗状态
     */
    private static final String POPPUP_STATUS = "pupupstatus";

    /**
     * 是否是当前使用弹窗
     */
    private static final String NOW_POPPUP = "nowpopup";

    /**
     * 查询字段
     */
    private static final String QUERY_STRINGS = "id,billno,sbbid,popupdata_tag,businessdata_tag,sbbtype,channel,pupupstatus,creator,nowpopup,projectname,modifytime,modifier";


    /**
     * 初始化弹窗数据---插入INIT状态的数据
     *
     * @param sbbId     申报ID
     * @param popupData 弹窗数据
     * @param supplier  弹窗渠道
     */
    public static void initPopupData(String sbbId, String popupData, SupplierEnum supplier) {


        //渠道
        Long channelId = supplier.getId();

        //弹窗状态
        String popupStatus = PoppupStatusEnum.INIT.getCode();

        //先把历史弹窗的当前使用状态移除
        QFilter nowPopupFilter = new QFilter(SBB_ID, QCP.equals, sbbId).and(POPPUP_STATUS, QCP.not_equals, popupStatus)
                .and(NOW_POPPUP, QCP.equals, true);

        // Loads every current record of this declaration that is not INIT, across all channels.
        // INIT records are left out because the INIT record is reused below and set current again.
        DynamicObject[] nowPopupDataList = BusinessDataServiceHelper.load(ENTITY_NAME, QUERY_STRINGS, nowPopupFilter.toArray());

        if (nowPopupDataList != null && nowPopupDataList.length > 0) {
            for (DynamicObject nowPopupData : nowPopupDataList) {
                // Turning off the flag keeps the later nowpopup lookups from matching the older
                // record once the new INIT record is current.
                nowPopupData.set(NOW_POPPUP, false);
                nowPopupData.set("modifytime", new Date());
                nowPopupData.set("modifier", RequestContext.get().getCurrUserId());
            }
            // Runs before the INIT record is saved, so that when this method finishes only the
            // INIT record of this declaration is flagged as current.
            SaveServiceHelper.update(nowPopupDataList);
        }

        //先查询是否有INIT状态的弹窗记录，有的话，就更新该条记录，没有的话，就新增一条记录
        QFilter filter = new QFilter(SBB_ID, QCP.equals, sbbId)
                .and(POPPUP_STATUS, QCP.equals, popupStatus);

        // This lookup does not filter on channel. If an INIT record from another channel exists,
        // it is reused and its channel is replaced by the given supplier.
        DynamicObject initData = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, QUERY_STRINGS, filter.toArray());
        if (initData == null) {
            //新增记录
            initData = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);

        }
        //更新记录
        //申报表id
        initData.set(SBB_ID, sbbId);
        //渠道
        initData.set(CHANNEL, channelId);
        //弹窗状态
        initData.set(POPPUP_STATUS, popupStatus);
        //弹窗数据
        initData.set("popupdata_tag", popupData);

        // The creator is set again even when an existing INIT record is reused, so it ends up as
        // the user who called this method most recently.
        initData.set("creator", RequestContext.get().getCurrUserId());

        //是否是当前使用弹窗
        initData.set(NOW_POPPUP, true);

        // save covers both cases: a record created by newDynamicObject is inserted, and a loaded
        // one is written back.
        SaveServiceHelper.save(new DynamicObject[]{initData});
    }

    /**
     * 初始化弹窗数据---插入INIT状态的数据---QXY渠道
     *
     * @param sbbId     申报ID
     * @param popupData 弹窗数据
     */
    public static void initQxyPopupData(String sbbId, String popupData) {

        initPopupData(sbbId, popupData, SupplierEnum.QXY);
    }

    /**
     * 初始化弹窗数据---插入INIT状态的数据---YZF渠道
     *
     * @param sbbId     申报ID
     * @param popupData 弹窗数据
     */
    public static void initYzfPopupData(String sbbId, String popupData) {

        initPopupData(sbbId, popupData, SupplierEnum.YZF);
    }

    /**
     * 查询INIT状态的弹窗数据
     *
     * @param sbbId 申报ID
     * @return 弹窗数据---动态实体
     */
    public static DynamicObject queryQxyInitPopupData(String sbbId) {

        return queryInitPopupData(sbbId, SupplierEnum.QXY);

    }

    /**
     * 查询INIT状态的弹窗数据---YZF渠道
     *
     * @param sbbId 申报ID
     * @return 弹窗数据---动态实体
     */
    public static DynamicObject queryYzfInitPopupData(String sbbId) {
        return queryInitPopupData(sbbId, SupplierEnum.YZF);
    }

    /**
     * 更新弹窗数据---状态更新为传入的状态
     *
     * @param sbbId        申报ID
     * @param status       弹窗状态
     * @param businessData 业务数据
     * @param sbbType      申报类型
     * @param supplierEnum 供应商
     * @param billNo       弹窗单据号
     * @param projectName  弹窗业务名
     */
    public static void updatePopupData(String sbbId, PoppupStatusEnum status, String businessData, String sbbType, SupplierEnum supplierEnum, String billNo, String projectName) {

        // A null target status does nothing. No record is read or written and no event is sent.
        if (status == null) {
            return;
        }

        // The allowed source statuses for the target. For example, USED gives [SELECTED], so a
        // record still in INIT is not found and the method returns without any change.
        List<PoppupStatusEnum> oldStatusEnum = getOldStatus(status);

        //先查询是否有对应状态的弹窗记录
        DynamicObject dataByStatus = queryNowPopupDataByStatus(sbbId, supplierEnum, oldStatusEnum);
        // There is no current record of this channel in an allowed source status. The transition
        // is skipped and no change event is sent.
        if (dataByStatus == null) {
            return;
        }

        if (StringUtils.isNotBlank(billNo)) {
            dataByStatus.set("billno", billNo);
        }

        // The previous business data is read before it can be overwritten, so the change event
        // below gets both the old and the new value.
        String oldFkxx = dataByStatus.getString("businessdata_tag");

        // Blank inputs keep the stored values. Only the status is sure to change, which is how
        // updateQxyPopupDataStatus can pass nulls.
        if (StringUtils.isNotBlank(businessData)) {
            dataByStatus.set("businessdata_tag", businessData);
        }


        if (StringUtils.isNotBlank(projectName)) {
            dataByStatus.set("projectname", projectName);
        }

        // The stored value is the id of the declaration type that matches the code, not the code
        // string itself.
        if (StringUtils.isNotBlank(sbbType)) {
            //国地税申报类型
            dataByStatus.set("sbbtype", DeclareTypeEnum.valueOfCode(sbbType).getId());
        }


        //弹窗状态
        dataByStatus.set(POPPUP_STATUS, status.getCode());

        SaveServiceHelper.update(dataByStatus);

        // Sent after the update and on every successful transition, including the case where
        // businessData is null or blank and the stored value was kept.
        FKXXChangedEventBusiness.convertDataAndSendEvent(supplierEnum, oldFkxx, businessData);
    }

    /**
     * 更新弹窗数据---QXY渠道
     *
     * @param sbbId        申报ID
     * @param status       弹窗状态
     * @param businessData 业务数据
     * @param sbbType      申报类型
     * @param billNo       弹窗单据号
     * @param projectName  弹窗业务名
     */
    public static void updateQxyPopupData(String sbbId, PoppupStatusEnum status, String businessData, String sbbType, String billNo, String projectName) {
        updatePopupData(sbbId, status, businessData, sbbType, SupplierEnum.QXY, billNo, projectName);
    }

    /**
     * 更新弹窗数据，以前端formData作为存储数据
     *
     * @param sbbId      申报ID
     * @param status     弹窗状态
     * @param sbbType    申报类型
     * @param fromDataVo 前端formData
     */
    public static void updateQxyPopupDataByFormData(String sbbId, PoppupStatusEnum status, String sbbType, PopupFromDataVo fromDataVo) {

        // Wraps the serialized form data under "formData", for example {"formData":"{...}"}. The
        // readers below expect exactly this double encoding.
        JSONObject businessData = new JSONObject();
        businessData.put("formData", JSON.toJSONString(fromDataVo));
        // The form's number and project name become billno and projectname. Blank values keep what
        // is already stored.
        updatePopupData(sbbId, status, businessData.toJSONString(), sbbType, SupplierEnum.QXY, fromDataVo.getNumber(), fromDataVo.getProjectName());
    }

    /**
     * 更新弹窗数据，以前端formData作为存储数据
     *
     * @param sbbId      申报ID
     * @param status     弹窗状态
     * @param sbbType    申报类型
     * @param fromDataVo 前端formData
     */
    public static void updateYzfPopupDataByFormData(String sbbId, PoppupStatusEnum status, String sbbType, PopupFromDataVo fromDataVo) {

        JSONObject businessData = new JSONObject();
        // Same encoding as the QXY variant. Only the channel passed on differs.
        businessData.put("formData", JSON.toJSONString(fromDataVo));
        updatePopupData(sbbId, status, businessData.toJSONString(), sbbType, SupplierEnum.YZF, fromDataVo.getNumber(), fromDataVo.getProjectName());
    }

    /**
     * 更新弹窗状态---QXY渠道
     *
     * @param sbbId  申报ID
     * @param status 弹窗状态
     */
    public static void updateQxyPopupDataStatus(String sbbId, PoppupStatusEnum status) {
        // Only the status changes. billno, business data, type and project name stay as stored.
        updateQxyPopupData(sbbId, status, null, null, null, null);
    }


    /**
     * 更新弹窗数据---状态更新为当前状态
     *
     * @param status 弹窗状态
     * @param sbbIds 弹窗申报ID
     */
    public static void updatePopupDataStatusBySbbids(List<Long> sbbIds, PoppupStatusEnum status) {
        // A null supplier means no channel filter, so matching records of every channel are
        // updated.
        updatePopupDataStatusBySbbids(sbbIds,status,null);
    }

    /**
     * Batch form of the status transition. It does not touch business data and sends no change
     * event.
     */
    public static void updatePopupDataStatusBySbbids(List<Long> sbbIds, PoppupStatusEnum status, SupplierEnum supplier) {

        if (status == null) {
            return;
        }

        // Uses the same transition table as updatePopupData, so batch and single updates accept
        // the same source statuses.
        List<PoppupStatusEnum> oldStatus = getOldStatus(status);

        DynamicObject[] objects = queryNowPopupDataByStatusBySbbids(sbbIds, supplier,oldStatus);
        // This covers an empty or null id list, for which the query helper returns null, and also
        // the case where no record matches.
        if (objects == null || objects.length == 0) {
            return;
        }
        List<DynamicObject> updateData = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            // Only the status field is written, unlike initPopupData, which also sets modifytime
            // and modifier.
            object.set(POPPUP_STATUS, status.getCode());
            updateData.add(object);
        }

        SaveServiceHelper.update(updateData.toArray(new DynamicObject[0]));

    }

    // 目标状态对应的可变更的原状态
    private static List<PoppupStatusEnum> getOldStatus(PoppupStatusEnum status) {
        // Maps a target status to the statuses it may be entered from: INIT or SELECTED from INIT,
        // VOID from INIT or SELECTED, and USED from SELECTED. Any other target gives an empty
        // list.
        List<PoppupStatusEnum> oldStatus = new ArrayList<>();
        if (status == PoppupStatusEnum.INIT || status == PoppupStatusEnum.SELECTED) {
            oldStatus.add(PoppupStatusEnum.INIT);
        }

        if (status == PoppupStatusEnum.VOID) {
            oldStatus.add(PoppupStatusEnum.INIT);
            oldStatus.add(PoppupStatusEnum.SELECTED);
        }

        if (status == PoppupStatusEnum.USED) {
            oldStatus.add(PoppupStatusEnum.SELECTED);
        }
        return oldStatus;
    }

    /**
     * 根据渠道查询INIT状态的弹窗数据
     *
     * @param sbbId    申报ID
     * @param supplier 弹窗渠道
     */
    public static DynamicObject queryInitPopupData(String sbbId, SupplierEnum supplier) {
        // A blank id returns null before any query. The supplier must not be null, because its id
        // is read next.
        if (StringUtils.isBlank(sbbId)) {
            return null;
        }
        //渠道
        Long channelId = supplier.getId();
        //弹窗状态
        String popupStatus = PoppupStatusEnum.INIT.getCode();
        //查询状态为INIT的弹窗数据
        QFilter filter = new QFilter(SBB_ID, QCP.equals, sbbId)
                .and(new QFilter(CHANNEL, QCP.equals, channelId.toString()))
                .and(POPPUP_STATUS, QCP.equals, popupStatus);

        // Unlike the nowpopup lookups, this match ignores the current-popup flag and returns the
        // INIT record of this channel.
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, QUERY_STRINGS, filter.toArray());
    }

    /**
     * 根据申报和渠道渠道状态查询弹窗数据
     *
     * @param sbbId      申报ID
     * @param supplier   弹窗渠道
     * @param statusEnum 查询状态
     */
    public static DynamicObject queryNowPopupDataByStatus(String sbbId, SupplierEnum supplier, PoppupStatusEnum statusEnum) {
        // A null supplier gives null without a query. The status must not be null, because its
        // code is read.
        if (supplier == null) {
            return null;
        }
        //渠道
        Long channelId = supplier.getId();
        //弹窗状态
        String popupStatus = statusEnum.getCode();
        //查询指定状态的当前弹窗数据
        QFilter filter = new QFilter(SBB_ID, QCP.equals, sbbId)
                .and(new QFilter(CHANNEL, QCP.equals, channelId.toString()))
                .and(POPPUP_STATUS, QCP.equals, popupStatus)
                .and(NOW_POPPUP, QCP.equals, true);

        // The channel column is compared against the supplier id converted to a string.
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, QUERY_STRINGS, filter.toArray());
    }

    /**
     * 根据申报和渠道渠道状态查询弹窗数据
     *
     * @param sbbId      申报ID
     * @param supplier   弹窗渠道
     * @param statusEnum 查询状态
     */

    public static DynamicObject queryNowPopupDataByStatus(String sbbId, SupplierEnum supplier, List<PoppupStatusEnum> statusEnum) {
        // Same as the single-status overload, but it matches any of the given statuses through an
        // IN filter.
        if (supplier == null) {
            return null;
        }
        //渠道
        Long channelId = supplier.getId();
        //弹窗状态

        List<String> oldStatus = statusEnum.stream().map(statu -> statu.getCode()).collect(Collectors.toList());

        //查询指定状态的当前弹窗数据
        QFilter filter = new QFilter(SBB_ID, QCP.equals, sbbId)
                .and(new QFilter(CHANNEL, QCP.equals, channelId.toString()))
                .and(POPPUP_STATUS, QCP.in, oldStatus)
                .and(NOW_POPPUP, QCP.equals, true);
        // Used by updatePopupData to find the one current record that may move to the target
        // status.
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, QUERY_STRINGS, filter.toArray());
    }

    /**
     * 根据申报和渠道渠道状态查询弹窗数据
     *
     * @param sbbIds     申报ID
     * @param supplier   弹窗渠道
     * @param statusEnum 查询状态
     */

    public static DynamicObject[] queryNowPopupDataByStatusBySbbids(List<Long> sbbIds, SupplierEnum supplier, List<PoppupStatusEnum> statusEnum) {
        // An empty or null id list returns null, not an empty array. Callers check for both.
        if (CollectionUtils.isEmpty(sbbIds)) {
            return null;
        }
        //弹窗状态

        List<String> status = statusEnum.stream().map(statu -> statu.getCode()).collect(Collectors.toList());


        // The ids are compared as strings because the sbbid filters in this class all take string
        // values.
        List<String> sbbIdsStrings = sbbIds.stream().map(data -> String.valueOf(data)).collect(Collectors.toList());

        //查询指定状态的当前弹窗数据
        QFilter filter = new QFilter(SBB_ID, QCP.in, sbbIdsStrings)

                .and(POPPUP_STATUS, QCP.in, status)
                .and(NOW_POPPUP, QCP.equals, true);
        // The channel filter is added only when a supplier is given. Without it the records of
        // every channel are returned.
        if (supplier != null) {
            Long channelId = supplier.getId();
            filter.and(new QFilter(CHANNEL, QCP.equals, channelId.toString()));
        }


        // load returns full entities, which can be changed and then written back through
        // SaveServiceHelper.update.
        return BusinessDataServiceHelper.load(ENTITY_NAME, QUERY_STRINGS, filter.toArray());
    }

    /**
     * 根据申报和渠道渠道状态查询弹窗数据
     *
     * @param sbbId       申报ID
     * @param supplier    弹窗渠道
     * @param statusEnums 查询状态
     */
    public static DynamicObject queryNowPopupDataByStatusList(String sbbId, SupplierEnum supplier, List<PoppupStatusEnum> statusEnums) {
        // Same matching as the list overload of queryNowPopupDataByStatus. buildPopupFromData
        // calls it with SELECTED and USED.
        if (supplier == null) {
            return null;
        }
        //渠道
        Long channelId = supplier.getId();
        //弹窗状态
        List<String> popupStatus = statusEnums.stream().map(status -> status.getCode()).collect(Collectors.toList());
        //查询指定状态的当前弹窗数据
        QFilter filter = new QFilter(SBB_ID, QCP.equals, sbbId)
                .and(new QFilter(CHANNEL, QCP.equals, channelId.toString()))
                .and(POPPUP_STATUS, QCP.in, popupStatus)
                .and(NOW_POPPUP, QCP.equals, true);


        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, QUERY_STRINGS, filter.toArray());
    }

    /**
     * 根据申报ID集合查询已经弹窗的申报ID集合
     *
     * @param sbbIds 申报ID
     * @return List<Long>
     */

    public static List<Long> querySbbIdsWithPopup(List<Long> sbbIds) {

        // sbbIds must not be null. An empty list still goes to the query.
        List<String> sbbIdsStrings = sbbIds.stream().map(data -> String.valueOf(data)).collect(Collectors.toList());
        //查询状态为INIT的弹窗数据
        QFilter filter = new QFilter(SBB_ID, QCP.in, sbbIdsStrings)
                .and(POPPUP_STATUS, QCP.equals, PoppupStatusEnum.INIT.getCode())
                .and(NOW_POPPUP, QCP.equals, true);

        // Only current records in INIT status match. A declaration whose popup has already been
        // selected or used is not returned.
        DynamicObjectCollection initData = QueryServiceHelper.query(ENTITY_NAME, "id,sbbid", filter.toArray());

        if (CollectionUtils.isEmpty(initData)) {
            // Returns a new empty list, never null, when nothing matches.
            return new ArrayList<>();
        }

        // Each matching row adds its sbbid. If a declaration has more than one matching row, its
        // id appears more than once.
        return initData.stream().map(data -> data.getLong("sbbid")).collect(Collectors.toList());
    }

    /**
     * 根据申报ID获取已选弹窗数据
     *
     * @param sbbid 申报ID
     * @return List<Map < String, String>>
     */
    public static List<Map<String, String>> getQxyPopupSelectDataListWhen132Code(Long sbbid) {
        // Returns an empty list when the id is empty, no current SELECTED QXY record exists, or
        // its business data is blank.
        List<Map<String, String>> result = new ArrayList<>(8);
        if (EmptyCheckUtils.isEmpty(sbbid)) {
            return result;
        }
        DynamicObject selectPopupData = queryNowPopupDataByStatus(String.valueOf(sbbid), SupplierEnum.QXY, PoppupStatusEnum.SELECTED);
        if (selectPopupData == null) {
            return result;
        }
        // Holds the JSON written by updateQxyPopupDataByFormData. It is decoded in two steps:
        // first the outer object, then the formData string.
        String businessDataStr = selectPopupData.getString("businessdata_tag");
        if (StringUtils.isBlank(businessDataStr)) {
            return result;
        }
        JSONObject businessData = JSON.parseObject(businessDataStr);
        String formDataSrt = businessData.getString("formData");
        // Turns the inner JSON string into PopupFromDataVo, the same type that was serialized when
        // the data was stored.
        PopupFromDataVo formData = JSON.parseObject(formDataSrt, PopupFromDataVo.class);
        List<SelectOptionVo> selectOptions = formData.getSelectOptions();
        for (SelectOptionVo selectNode : selectOptions) {
            // Option codes 132002 and 133002 are skipped. Every other selected option adds one
            // entry.
            if ("132002".equals(selectNode.getOptionCode()) || "133002".equals(selectNode.getOptionCode())) {
                continue;
            }
            // Each entry has two keys: optionCode from the option code and memoJson from the
            // option value.
            Map<String, String> opMap = new HashMap<>(2);
            opMap.put("optionCode", selectNode.getOptionCode());
            opMap.put("memoJson", selectNode.getOptionValue());
            result.add(opMap);
        }
        return result;
    }

    /**
     * 根据申报ID获取已选弹窗数据
     *
     * @param sbbid 申报ID
     * @return Map<String, String>
     */
    public static Map<String, String> getQxyPopupSelectData(Long sbbid) {
        // Same lookup and two-step decoding as the list variant, but it returns only the single
        // selected node.
        Map<String, String> opMap = new HashMap<>();
        if (EmptyCheckUtils.isEmpty(sbbid)) {
            return opMap;
        }
        DynamicObject selectPopupData = queryNowPopupDataByStatus(String.valueOf(sbbid), SupplierEnum.QXY, PoppupStatusEnum.SELECTED);
        if (selectPopupData == null) {
            return opMap;
        }
        String businessDataStr = selectPopupData.getString("businessdata_tag");
        if (StringUtils.isBlank(businessDataStr)) {
            return opMap;
        }
        JSONObject businessData = JSON.parseObject(businessDataStr);
        String formDataSrt = businessData.getString("formData");
        PopupFromDataVo formData = JSON.parseObject(formDataSrt, PopupFromDataVo.class);
        // A missing formData or a missing selected node gives an empty map instead of an
        // exception.
        if (formData == null || formData.getSelectNode() == null) {
            return opMap;
        }
        SelectOptionVo selectNode = formData.getSelectNode();
        // Uses the same key names as the list variant, so callers can read either result the same
        // way.
        opMap.put("optionCode", selectNode.getOptionCode());
        opMap.put("memoJson", selectNode.getOptionValue());
        return opMap;
    }

    /**
     * 根据申报ID获取已选前端数据,查已选或已使用的
     *
     * @param sbbid    申报ID
     * @param supplier 弹窗渠道
     * @return PopupFromDataVo
     */
    public static PopupFromDataVo buildPopupFromData(String sbbid, SupplierEnum supplier) {
        // Returns null for an empty id, for no current record, or for blank business data.
        if (EmptyCheckUtils.isEmpty(sbbid)) {
            return null;
        }
        // Records in either SELECTED or USED status are accepted, so the form is still found after
        // the popup has been used.
        DynamicObject selectPopupData = queryNowPopupDataByStatusList(sbbid, supplier, Arrays.asList(PoppupStatusEnum.SELECTED, PoppupStatusEnum.USED));
        if (selectPopupData == null) {
            return null;
        }
        String businessDataStr = selectPopupData.getString("businessdata_tag");
        if (StringUtils.isBlank(businessDataStr)) {
            return null;
        }
        JSONObject businessData = JSON.parseObject(businessDataStr);
        String formDataSrt = businessData.getString("formData");
        // If the stored object has no "formData" entry, the parse gets null.
        return JSON.parseObject(formDataSrt, PopupFromDataVo.class);
    }

    /**
     * 获取弹窗字段的类型
     *
     * @param filedKey 字段key
     * @return OptionTypeEnums  选项类型
     */
    public static OptionTypeEnums getFieldTypeEnum(String filedKey) {
        // The field type is the part of the key before the first underscore. For example, "a_b_c"
        // gives "a", and a key without an underscore is used whole.
        String fieldType = filedKey.split("_")[0];

        // The type is resolved only from that prefix. Text after the first underscore does not
        // affect the result.
        return OptionTypeEnums.getByOptionTyp(fieldType);
    }

    /**
     * 批量查申报对应的弹窗记录状态
     *
     * @param sbbIds 申报ID
     * @return Map<Long, PoppupStatusEnum>
     */
    public static Map<Long, PoppupStatusEnum> querySbPopupStatus(List<Long> sbbIds) {
        Map<Long, PoppupStatusEnum> popupStatus = new HashMap<>();
        // Each id is converted to a string to match the sbbid column in the IN filter.
        List<String> sbbIdsStrings = sbbIds.stream().map(data -> String.valueOf(data)).collect(Collectors.toList());
        //查询当前使用的弹窗数据
        QFilter filter = new QFilter(SBB_ID, QCP.in, sbbIdsStrings)
                .and(NOW_POPPUP, QCP.equals, true);

        // Every status is included, so the map shows the current record's status whether it is
        // INIT, SELECTED, USED or VOID.
        DynamicObjectCollection popupData = QueryServiceHelper.query(ENTITY_NAME, "id,sbbid,pupupstatus", filter.toArray());

        if (CollectionUtils.isEmpty(popupData)) {
            // Declarations without a current record are left out of the map, not mapped to null.
            return popupStatus;
        }

        for (DynamicObject popupDatum : popupData) {
            // Keyed by sbbid. If a declaration has several current records, the one iterated last
            // overwrites the others.
            popupStatus.put(popupDatum.getLong(SBB_ID), PoppupStatusEnum.valueOfCode(popupDatum.getString(POPPUP_STATUS)));
        }
        return popupStatus;
    }

    /**
     * 获取申报当前使用的弹窗数据
     *
     * @param sbbId 申报ID
     * @return DynamicObject
     */
    public static DynamicObject queryNowPopupData(String sbbId) {
        // No channel or status filter is applied. Any current record of the declaration matches.
        QFilter filter = new QFilter(SBB_ID, QCP.equals, sbbId)
                .and(NOW_POPPUP, QCP.equals, true);

        // Only these five fields are read. The returned row comes from QueryServiceHelper, not
        // from BusinessDataServiceHelper.load like the entities that are updated elsewhere in this
        // class.
        return QueryServiceHelper.queryOne(ENTITY_NAME, "id,sbbid,pupupstatus,channel,popupdata_tag", filter.toArray());
    }

}
