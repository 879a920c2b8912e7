/*
 * Creates, looks up and updates records of the tsate_declare_record entity, one per declaration
 * task, holding org, tax period, channel, task type, execution status and several log fields. New
 * records come from the assemble*, newObject* and save builders, which fill the fields, draw a
 * billno from the code rule service and in most cases persist the object. The status updaters
 * reload a record by id, set its status and logs, then update it. Processing logs and picture URL
 * lists longer than 240 characters are uploaded as text files, with the record keeping a
 * "FILE:"-prefixed reference or a URL that getDeallogMessage and getPic resolve again. Queries
 * select by table id, status, task type, channel and creation-time window, several of them ordered
 * newest first.
 */
package kd.taxc.tsate.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxCategoryEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.task.TaskBaseVo;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.InputStreamUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 创建申报任务主单
 */
public class TsateDeclareRecordBusiness {

    /**
     * Shared logger, used when an upload fails and to trace picture-log content.
     */
    private static Log LOGGER = LogFactory.getLog(TsateDeclareRecordBusiness.class);

    /**
     * Entity key used by every query and update here; a few builders repeat the same literal
     * instead of this constant.
     */
    private static final String META_KEY = "tsate_declare_record";
    /**
     * Field names read from the channel and task base-data objects passed to save(orgid, sbqj,
     * ...).
     */
    public static final String NUMBER = "number";
    public static final String ID = "id";

    //主子表领域模型项目错误日志最大长度
    public static final Integer LOG_MAX_LENGTH = 1000;
    //字符串后缀
    public static final String SUFFIX = "...";
    /**
     * JSON key under which addPic stores the picture URL list and from which getPic reads it back.
     */
    private static final String PICLOG_URLLIST = "imageUrlList";

    /**
     * 根据申报表id集合和任务类型查询记录
     * @param sbbIds
     * @param executeType
     * @return
     */
    public static DynamicObject[] loadBySbbIdsAndExecuteType(List<String> sbbIds, ExecuteTypeEnums executeType){
        // Returns full, modifiable entities whose sbbid is among the given ids and whose tasktype
        // holds the task type's id, whereas most other queries here match the executetype code
        // instead.
        return BusinessDataServiceHelper.load(META_KEY,
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,dimentionindex",
                new QFilter[]{new QFilter("sbbid", "in", sbbIds).and("tasktype","=",executeType.getId())});
    }

    /**
     * 根据申报表id、执行状态和任务类型查询记录，按创建时间倒序
     * @param sbbid
     * @param status
     * @param executeType
     * @return
     */
    public static DynamicObjectCollection queryBySbbIdExecuteStatusDescByCreateTime(String sbbid, ExecuteStatusEnum status,ExecuteTypeEnums executeType){
        // Returns read-only query rows for one table id, filtered on the execute status code and
        // the executetype code, newest first, so index 0 is the latest attempt.
        return QueryServiceHelper.query(META_KEY,
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,dimentionindex",
                new QFilter[]{new QFilter("sbbid", "=", sbbid).and("executestatus", "=", status.getCode()).and("executetype", "=", executeType.getExecuteType())}, "createtime desc");
    }
    /**
     * 根据id查对应对象
     *
     * @param pkId
     */
    public static void queryByPkid(String pkId) {
        BusinessDataServiceHelper.loadSingle(pkId, META_KEY);
    }

    /**
     * 查询指定时间内执行中且渠道和类型符合要求的记录
     *
     * @param timeOut
     * @param supplier
     * @return
     */
    public static DynamicObjectCollection queryRunningRecord(Long timeOut, Long beforRunTime, SupplierEnum supplier, ExecuteTypeEnums executeType) {
        // Matches only PROCESSING records of one channel and execute type whose createtime falls
        // inside a window counted back from now.
        QFilter filter = new QFilter("executestatus", QCP.equals, ExecuteStatusEnum.PROCESSING.getCode());
        filter.and("channel", QCP.equals, supplier.getCode());
        filter.and("executetype", QCP.equals, executeType.getExecuteType());
        // Window example: timeOut 600000 and beforRunTime 60000 select records created between ten
        // minutes and one minute ago; if beforRunTime exceeds timeOut the lower bound lies after
        // the upper one and nothing matches.
        Date timeout = new Date(System.currentTimeMillis() - timeOut);
        Date beforTimeOut = new Date(System.currentTimeMillis() - beforRunTime);
        filter.and("createtime", QCP.large_equals, timeout);
        filter.and("createtime", QCP.less_equals, beforTimeOut);
        return QueryServiceHelper.query(META_KEY, "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,dimentionindex", new QFilter[]{filter});
    }

    /**
     * 查询指定时间内执行中且类型符合要求的记录，可附加申报表id条件
     *
     * @param timeOut
     * @param beforeRunTime
     * @param executeTypes
     * @param sbbIds
     * @return
     */
    public static DynamicObjectCollection queryAllRunningRecordByTimeOrSbbid(Long timeOut, Long beforeRunTime, List<ExecuteTypeEnums> executeTypes, List<Long> sbbIds) {
        //首先查询时间限制条件
        QFilter timeFilter = new QFilter("executestatus", QCP.equals, ExecuteStatusEnum.PROCESSING.getCode());
        // A null or empty type list adds no type condition, so PROCESSING records of every execute
        // type qualify.
        if (CollectionUtils.isNotEmpty(executeTypes)) {
            List<String> executeTypesCode = executeTypes.stream().map(o -> o.getExecuteType()).collect(Collectors.toList());
            timeFilter.and("executetype", QCP.in, executeTypesCode);
        }
        // Same window as queryRunningRecord: createtime at least now minus timeOut and at most now
        // minus beforeRunTime.
        Date timeout = new Date(System.currentTimeMillis() - timeOut);
        Date beforeTimeOut = new Date(System.currentTimeMillis() - beforeRunTime);
        timeFilter.and("createtime", QCP.large_equals, timeout);
        timeFilter.and("createtime", QCP.less_equals, beforeTimeOut);
        if (CollectionUtils.isNotEmpty(sbbIds)) {
            // Builds a second condition from a copy of the time filter narrowed to the given table
            // ids, turned into strings to match how sbbid is compared elsewhere here, and joins it
            // to the first with OR.
            QFilter sbbFilter = timeFilter.__copy(false);
            sbbFilter = sbbFilter.and("sbbid", QCP.in, sbbIds.stream().map(sbbid -> sbbid + "").collect(Collectors.toList()));
            timeFilter.or(sbbFilter);
        }
        // This field list leaves out detaillog_tag, which the other full queries include.
        return QueryServiceHelper.query(META_KEY, "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,dimentionindex", new QFilter[]{timeFilter});
    }

    /**
     * 设置日志明细
     *
     * @param dynamicObject
     * @param log
     */
    public static void setLogDetail(DynamicObject dynamicObject, StringBuilder log) {
        // A null builder leaves the record untouched.
        if (log == null) {
            return;
        }
        String logDetail = log.toString();
        // A blank log is skipped, so an existing logdetail is never overwritten with an empty
        // value.
        if (StringUtils.isBlank(logDetail)) {
            return;
        }
        setLogDetail(dynamicObject, logDetail);
    }

    /**
     * 设置日志明细，超长时截断并追加后缀
     *
     * @param dynamicObject
     * @param logDetail
     */
    public static void setLogDetail(DynamicObject dynamicObject, String logDetail) {
        if (StringUtils.isBlank(logDetail)) {
            return;
        }
        // Logs over LOG_MAX_LENGTH keep room for the suffix: a 1500-character log becomes its
        // first 997 characters plus "...", exactly 1000; a log of exactly 1000 characters is
        // stored unchanged.
        if (logDetail.length() > LOG_MAX_LENGTH) {
            logDetail = logDetail.substring(0, LOG_MAX_LENGTH - SUFFIX.length()) + SUFFIX;
        }
        // Only the in-memory object changes; the caller must save or update it.
        dynamicObject.set("logdetail", logDetail);
    }


    /**
     * 组装申报记录表实体
     *
     * @param orgId
     * @param type
     * @param supplier
     * @return
     */
    public static DynamicObject assembleDeclareRecord(String orgId, ExecuteTypeEnums type, SupplierEnum supplier, String taskmsg, ExecuteStatusEnum status) {
        // Builds a record for an org with no period or declaration type, saves it, then writes the
        // billno with a second update. The taskmsg argument takes no part in building the record.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        //基础信息
        dynamicObject.set("org", orgId);
        // Period start, period end and declaration type are set to null explicitly.
        dynamicObject.set("skssqq", null);
        dynamicObject.set("createtime", new Date());
        // Creator comes from getUserId here, while save and newObjectByMetakey use getCurrUserId.
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("executestatus", status.getCode());
        dynamicObject.set("skssqz", null);
        dynamicObject.set("type", null);
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("executetype", type.getExecuteType());
        dynamicObject.set("tasktype", type.getId());
        dynamicObject.set("channel", supplier.getCode());
        dynamicObject.set("declarechannel", supplier.getId());
        // The first save returns the persisted instance; the code rule number is then requested
        // for that saved object.
        DynamicObject[] obj = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = obj[0];
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        String billno = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno", billno);
        // This second write is what stores the billno set after the first save.
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }

    public static DynamicObject assembleDeclareRecord(String orgId, ExecuteTypeEnums type, SupplierEnum supplier) {
        // Convenience overload that starts the record as PROCESSING.
        return assembleDeclareRecord(orgId, type, supplier, null, ExecuteStatusEnum.PROCESSING);
    }


    /**
     * 根据申报表id查询最新执行记录
     *
     * @param sbbid
     * @return
     */
    public static DynamicObject getRecordBySbbid(Long sbbid,DeclareStatusEnum declareStatus) {
        // sbbid is compared as a string, so the Long argument is concatenated with "".
        QFilter q = new QFilter("sbbid", QCP.equals, sbbid + "");
        // With no declare status every execute status matches; otherwise the status is mapped
        // first, so any status other than declared or declare-failed filters on PROCESSING.
        if (declareStatus!=null){
            ExecuteStatusEnum executeStatus = getExecuteStatusByDeclareStatus(declareStatus);
            q.and("executestatus", QCP.equals, executeStatus.getCode());
        }
        // All fields of the entity are read, newest first, so the first row is the latest matching
        // record; null is returned when none match.
        DynamicObjectCollection dyns = QueryServiceHelper.query(META_KEY, MetadataUtil.getAllFieldString(META_KEY), new QFilter[]{q}, "createtime desc");
        if (dyns.size() > 0) {
            return dyns.get(0);
        }
        return null;
    }

    /**
     * 根据申报任务主单Id查询
     *
     * @param recordId
     * @return
     */
    public static DynamicObject getRecordById(Long recordId) {
        // Loads one record by id together with its importlogs entry rows, taskcontext_tag and
        // logdetail.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(META_KEY,
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org," +
                        "skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel," +
                        "sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle," +
                        "importlogs.log,dimentionindex,taskcontext_tag,logdetail",
                new QFilter[]{new QFilter("id", QCP.equals, recordId)});
        return dyn;
    }

    public static DynamicObject[] getRunningRecordByIds(List<Long> recordIds) {
        // Loads only those of the given ids whose status is still PROCESSING; finished records are
        // left out of the array rather than reported.
        DynamicObject[] dyns = BusinessDataServiceHelper.load(META_KEY,
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org," +
                        "skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel," +
                        "sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle," +
                        "importlogs.log,dimentionindex,taskcontext_tag,logdetail",
                new QFilter[]{
                        new QFilter("id", QCP.in, recordIds)
                                .and("executestatus", QCP.equals, ExecuteStatusEnum.PROCESSING.getCode())});
        return dyns;
    }

    /**
     * 根据申报任务主单id和执行状态查询
     *
     * @param recordId
     * @param executeStatus
     * @return
     */
    public static DynamicObject getRecordByIdAndStatus(Long recordId, ExecuteStatusEnum executeStatus) {
        // Same fields as getRecordById except logdetail, and the record must also be in the given
        // execute status.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(META_KEY,
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org," +
                        "skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel," +
                        "sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle," +
                        "importlogs.log,dimentionindex,taskcontext_tag",
                new QFilter[]{
                        new QFilter("id", QCP.equals, recordId)
                                .and("executestatus", QCP.equals, executeStatus.getCode())});
        return dyn;
    }

    /**
     * 根据申报任务主单id和执行状态查询
     *
     * @param recordId
     * @param executeStatus
     * @return
     */
    public static DynamicObject getRecordByIdAndStatusNoBigText(Long recordId, ExecuteStatusEnum executeStatus) {
        // Leaves out detaillog_tag, importlogs, taskcontext_tag and logdetail, so only the smaller
        // fields are read.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(META_KEY,
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org," +
                        "skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,channel,sbbid," +
                        "sbqj,piclog,declarechannel,tasktype,taxtype,dimentionindex",
                new QFilter[]{
                        new QFilter("id", QCP.equals, recordId)
                                .and("executestatus", QCP.equals, executeStatus.getCode())});
        return dyn;
    }

    /**
     * Resolves deallog in either of the forms uploadLog writes: inline text, or "FILE:" followed
     * by the stored file reference, whose content is read through the attachment file service. A
     * blank field gives an empty string.
     */
    public static String getDeallogMessage(DynamicObject dyn) {
        String data = dyn.getString("deallog");
        StringBuilder message = new StringBuilder();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(data)) {
            String log = null;
            if (data.startsWith("FILE:")) {
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                // substring(5) drops the five characters of the "FILE:" prefix and keeps only the
                // reference after it.
                InputStream in = fileService.getInputStream(data.substring(5));
                log = InputStreamUtils.getStringByInputStream(in);
            } else {
                log = data;
            }
            message.append(log);
        }
        return message.toString();
    }



    /**
     * 根据组织、任务类型、执行状态和渠道查询最新主单
     *
     * @param orgId
     * @param taskCode
     * @param channelCode
     * @param executeStatus
     * @return
     */
    public static DynamicObject getRecordByBusinessField(String orgId, String taskCode, String channelCode, ExecuteStatusEnum executeStatus) {
        // A null org returns null at once; a non-numeric org string makes Long.valueOf throw
        // NumberFormatException.
        if (orgId == null) {
            return null;
        }
        QFilter q = new QFilter("org", QCP.equals, Long.valueOf(orgId))
                .and("executetype", QCP.equals, taskCode)
                .and("executestatus", QCP.equals, executeStatus.getCode())
                .and("channel", QCP.equals, channelCode);
        // Ordered newest first, so the latest record with this org, task code, status and channel
        // is returned, or null when none exists.
        DynamicObjectCollection dyns = QueryServiceHelper.query(META_KEY, MetadataUtil.getAllFieldString(META_KEY), new QFilter[]{q}, "createtime desc");
        if (CollectionUtils.isEmpty(dyns)) {
            return null;
        }
        return dyns.get(0);
    }

    /**
     * 查询申报记录是否存在日志
     */
    public static boolean existLogInfo(Long sbbid,DeclareStatusEnum declareStatus) {
        // True only when the latest matching record has a non-empty deallog; a whitespace-only
        // value still counts as a log because isNotEmpty is used.
        DynamicObject obj = getRecordBySbbid(sbbid,declareStatus);
        if (obj == null) {
            return false;
        }
        if (StringUtils.isNotEmpty(obj.getString("deallog"))) {
            return true;
        }
        return false;
    }

    /**
     * Maps DECLARED to SUCCESS and DECLAREFAILED to FAIL; every other value, null included, falls
     * through to PROCESSING.
     */
    public static ExecuteStatusEnum getExecuteStatusByDeclareStatus(DeclareStatusEnum declareStatus){
        if (DeclareStatusEnum.DECLARED==declareStatus){
            return ExecuteStatusEnum.SUCCESS;
        }else if (DeclareStatusEnum.DECLAREFAILED==declareStatus){
            return ExecuteStatusEnum.FAIL;
        }else {
            return ExecuteStatusEnum.PROCESSING;
        }
    }

    /**
     * Takes channel code and id plus task code and id from the two base-data objects, stamps the
     * current time and current user as a string, and delegates to the nine-argument save.
     */
    public static DynamicObject save(Long orgid, Date sbqj, ExecuteStatusEnum executestatus,DynamicObject taskObj,DynamicObject channelObj){
        Date createTime=new Date();
        String creatorId=RequestContext.get().getCurrUserId()+"";
        String channel = channelObj.getString(NUMBER);
        Long declarechannel = channelObj.getLong(ID);
        String executetype = taskObj.getString(NUMBER);
        Long tasktype = taskObj.getLong(ID);
        return save(orgid,createTime,creatorId,executestatus,sbqj, channel, declarechannel, executetype, tasktype);
    }

    /**
     * 通用保存申报任务主表记录
     * @param orgid
     * @param createTime
     * @param creatorId
     * @param executestatus
     * @param sbqj
     * @param channel
     * @param declarechannel
     * @param executetype
     * @param tasktype
     * @return
     */
    public static DynamicObject save(Long orgid, Date createTime, String creatorId, ExecuteStatusEnum executestatus, Date sbqj, String channel, Long declarechannel, String executetype, Long tasktype) {
        // newObject already saves once and sets the billno only in memory; this second save is
        // what persists that billno. Period start and end are left null.
        DynamicObject taskRecord = newObject(orgid, createTime, creatorId, executestatus, sbqj, null, null, channel, declarechannel, executetype, tasktype);
        return SaveServiceHelper.save(new DynamicObject[]{taskRecord})[0];
    }

    /**
     * 通过元数据键值对创建任务主表对象
     * @param map
     * @return
     */
    public static DynamicObject newObjectByMetakey(Map<String,Object> map){
        // Copies only map entries whose key is one of the entity's field names, taken from the
        // comma-separated list of all fields; unknown keys are ignored. The record is not saved
        // here.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(META_KEY);
        String fildsStr = MetadataUtil.getAllFieldString(META_KEY);
        // Example: a map with "org" and "foo" sets only org, provided "foo" is not a field of the
        // entity.
        Set<String> filds = Arrays.stream(fildsStr.split(",")).collect(Collectors.toSet());
        for (Map.Entry kv : map.entrySet()) {
            if (filds.contains(kv.getKey())) {
                record.set(kv.getKey().toString(), kv.getValue());
            }
        }
        record.set("billstatus", "C");
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        // The billno is drawn before status, channel and executetype are normalised below, so the
        // code rule sees those fields as the map gave them.
        String billno = codeRuleService.getNumber(META_KEY, record, null);
        record.set("billno", billno);

        String executestatus = record.getString("executestatus");
        // A missing or empty execute status defaults to PROCESSING.
        if (executestatus == null || executestatus.length() == 0) {
            record.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        }
        // When declarechannel maps to a known supplier, channel is rewritten from it, overriding
        // any channel in the map; the same holds for executetype derived from tasktype below.
        SupplierEnum supplier = SupplierEnum.valueOfId(record.getLong("declarechannel"));
        if (supplier != null) {
            record.set("channel", supplier.getCode());
        }
        ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfId(record.getLong("tasktype"));
        if (executeType != null) {
            record.set("executetype", executeType.getExecuteType());
        }
        // The current user becomes creator only when the key is absent; a "creator" key mapped to
        // null keeps that null.
        if (!map.containsKey("creator")) {
            record.set("creator", RequestContext.get().getCurrUserId());
        }

        // Set again without the field-list check, so detaillog_tag becomes null when the map has
        // no such key.
        record.set("detaillog_tag", map.get("detaillog_tag"));
        return record;
    }

    /**
     * 处理申报任务单详细日志
     * @param log
     * @param id
     */
    public static void dealDetailLog(String log ,Long id) {
        // Appends the log to detaillog_tag on a new line using the platform line separator, or
        // sets it when the tag is blank; nothing is loaded or saved when the id is empty.
        if (EmptyCheckUtils.isNotEmpty(id)) {
            DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(id, "tsate_declare_record");
            if(StringUtils.isNotBlank(recordObj.getString("detaillog_tag")) ) {
                // Example: tag "a" plus log "b" becomes "a", a line separator, then "b".
                StringBuilder recordLog = new StringBuilder(recordObj.getString("detaillog_tag")).append(System.getProperty("line.separator"));
                recordLog.append(log);
                recordObj.set("detaillog_tag", recordLog.toString());
            } else {
                recordObj.set("detaillog_tag", log);
            }
            SaveServiceHelper.save(new DynamicObject[]{recordObj});
        }
    }

    public static void dealDetailLog(Object logData, Long id,String key,String dealLog) {
        // Treats detaillog_tag as a JSON object and stores logData under the given key; a record
        // that cannot be loaded leads to no change.
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(id, "tsate_declare_record");
        if (recordObj!=null){
            // A non-empty dealLog first goes through uploadLogByLength, setting logdetail and
            // deallog before the tag is merged.
            if (StringUtils.isNotEmpty(dealLog)){
                uploadLogByLength(dealLog,recordObj);
            }
            JSONObject detailLogTagJson=new JSONObject();
            String detailLogTag = recordObj.getString("detaillog_tag");
            if(StringUtils.isNotBlank(detailLogTag) ) {
                detailLogTagJson=JSON.parseObject(detailLogTag);
            }
            // An existing key is overwritten: tag {"a":1} with key "b" becomes
            // {"a":1,"b":logData}, and with key "a" the old value is replaced.
            detailLogTagJson.put(key,logData);
            recordObj.set("detaillog_tag", JSON.toJSONString(detailLogTagJson));
            SaveServiceHelper.save(new DynamicObject[]{recordObj});
        }
    }
    /**
     * Same flow as the key-based overload, but merges every entry of the given map into the JSON
     * tag.
     */
    public static void dealDetailLog(Map<String,Object> detailLog, Long id,String dealLog) {
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(id, "tsate_declare_record");
        if (recordObj!=null){
            if (StringUtils.isNotEmpty(dealLog)){
                uploadLogByLength(dealLog,recordObj);
            }
            JSONObject detailLogTagJson=new JSONObject();
            String detailLogTag = recordObj.getString("detaillog_tag");
            if(StringUtils.isNotBlank(detailLogTag) ) {
                detailLogTagJson=JSON.parseObject(detailLogTag);
            }
            // putAll lets entries from detailLog replace existing keys of the same name.
            detailLogTagJson.putAll(detailLog);
            recordObj.set("detaillog_tag", JSON.toJSONString(detailLogTagJson));
            SaveServiceHelper.save(new DynamicObject[]{recordObj});
        }
    }


    /**
     * 旧方法 使用 newObjectByMetakey
     * @param map
     * @return
     */
    @Deprecated
    public static DynamicObject newObject(Map<String,Object> map) {

        // Map keys differ from field names: orgid, creatorid, channelnumber, channelid, tasktypeid
        // and declaretype fill org, creator, channel, declarechannel, tasktype and type.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        dynamicObject.set("org", map.get("orgid"));
        dynamicObject.set("createtime", map.get("createtime"));

        Object creatorid = map.get("creatorid");
        // Without creatorid the current user is recorded as creator.
        if (creatorid!=null){
            dynamicObject.set("creator", map.get("creatorid"));
        }else {
            //如果没有传creatorid就用当前用户id
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        }
        Object executestatus = map.get("executestatus");
        // A missing executestatus defaults to the PROCESSING code.
        if (executestatus==null){
            executestatus=ExecuteStatusEnum.PROCESSING.getCode();
        }
        dynamicObject.set("executestatus",executestatus);
        dynamicObject.set("sbqj", map.get("sbqj"));
        dynamicObject.set("skssqq", map.get("skssqq"));
        dynamicObject.set("skssqz", map.get("skssqz"));
        dynamicObject.set("channel", map.get("channelnumber"));
        dynamicObject.set("declarechannel", map.get("channelid"));
        dynamicObject.set("billstatus", "C");//单据状态
        dynamicObject.set("executetype", map.get("executetype"));
        dynamicObject.set("tasktype", map.get("tasktypeid"));
        dynamicObject.set("taxtype", map.get("taxtype"));
        dynamicObject.set("type", map.get("declaretype"));

        String taskTypeNumber = (String) map.get("tasktypenumber");
        // With a task type number, taskcontext_tag becomes {"xzpz":{"pztype":...}}, the pztype
        // being looked up through SbpzHelper for that number.
        if (StringUtils.isNotBlank(taskTypeNumber)){
            //塞入自动匹配凭证所需参数
            String pztype = SbpzHelper.getPztypeByTaskType(taskTypeNumber);
            JSONObject taskCtx=new JSONObject();
            JSONObject xzpzJson=new JSONObject();
            xzpzJson.put("pztype",pztype);
            taskCtx.put("xzpz",xzpzJson);
            dynamicObject.set("taskcontext_tag",taskCtx.toJSONString());
        }

        // 保存后生成billNo
        DynamicObject[] obj = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = obj[0];

        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        String billno = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno", billno);
        return dynamicObject;
    }

    /**
     * 旧方法 使用 newObjectByMetakey
     *
     * @param orgid
     * @param createTime
     * @param creatorId
     * @param executestatus
     * @param sbqj
     * @param skssqq
     * @param skssqz
     * @param channel
     * @param declarechannel
     * @param executetype
     * @param tasktype
     * @return 已经包含了保存动作
     */
    @Deprecated
    public static DynamicObject newObject(Long orgid, Date createTime, String creatorId, ExecuteStatusEnum executestatus, Date sbqj, Date skssqq, Date skssqz, String channel, Long declarechannel, String executetype, Long tasktype) {
        // Typed variant of the same flow; a null status becomes PROCESSING, and the billno is
        // again set only after the save, in memory.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        dynamicObject.set("org", orgid);
        dynamicObject.set("createtime", createTime);
        dynamicObject.set("creator", creatorId);
        if (executestatus == null) {
            executestatus = ExecuteStatusEnum.PROCESSING;
        }
        dynamicObject.set("executestatus", executestatus.getCode());
        dynamicObject.set("sbqj", sbqj);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        dynamicObject.set("channel", channel);
        dynamicObject.set("declarechannel", declarechannel);
        dynamicObject.set("billstatus", "C");//单据状态
        dynamicObject.set("executetype", executetype);
        dynamicObject.set("tasktype", tasktype);
        // 保存后生成billNo
        DynamicObject[] obj = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = obj[0];
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        String billno = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno", billno);
        return dynamicObject;
    }

    /**
     * 更新执行记录
     *
     * @param recordId
     * @param dealLog
     * @param detailLog
     */
    public static void updateRecord(Long recordId, String dealLog, String detailLog, ExecuteStatusEnum executeStatus) {
        // Reloads the record by id; a null status, an empty detailLog or an empty dealLog each
        // leave the matching field as it was.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, META_KEY);
        if (executeStatus != null) {
            record.set("executestatus", executeStatus.getCode());
        }
        if (StringUtils.isNotEmpty(detailLog)) {
            record.set("detaillog", detailLog);
        }

        if (StringUtils.isNotEmpty(dealLog)){
            uploadLogByLength(dealLog,record);
        }
        SaveServiceHelper.update(record);
    }

    /**
     * 更新申报记录
     * @param records
     */
    public static void updateRecords(List<DynamicObject> records){
        // Batch update of records the caller has already loaded and changed.
        SaveServiceHelper.update(records.toArray(new DynamicObject[records.size()]));
    }

    /**
     * 更新执行记录
     *
     * @param recordId
     * @param dealLog
     * @param detailLog
     */
    public static void updateRecordByBoolean(Long recordId, String dealLog, String detailLog, Boolean executeStatus) {
        // true sets SUCCESS, false sets FAIL and null leaves the status unchanged; logs are
        // handled as in updateRecord.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, META_KEY);
        if (executeStatus != null) {
            if (executeStatus) {
                record.set("executestatus", ExecuteStatusEnum.SUCCESS.getCode());
            } else {
                record.set("executestatus", ExecuteStatusEnum.FAIL.getCode());
            }
        }
        if (StringUtils.isNotEmpty(detailLog)) {
            record.set("detaillog", detailLog);
        }
        if (StringUtils.isNotEmpty(dealLog)){
            uploadLogByLength(dealLog,record);
        }
        SaveServiceHelper.update(record);
    }

    /**
     * 超长dealLog另存文件
     * @param log
     * @param record
     */
    public static void uploadLogByLength(String log,DynamicObject record){
        // A blank log is ignored, so the previous deallog and logdetail remain.
        if(StringUtils.isBlank(log)){
            return;
        }
        uploadLog(log,record);
    }

    /**
     * Writes the log twice: a copy capped at 1000 characters into logdetail, and the full text
     * into deallog, inline or as a file reference.
     */
    private static void uploadLog(String log,DynamicObject dynamicObject)  {
        setLogDetail(dynamicObject,log);
        //给deallog赋值
        if (log.length()>240){
            //上传文件，获取url
            try {
                InputStream is = new ByteArrayInputStream(log.getBytes(StandardCharsets.UTF_8));

                try {
                    String billNo = dynamicObject.getString("billno");
                    // Without a billno there is no file name, so a long log leaves deallog
                    // unchanged and only logdetail gets the truncated copy.
                    if (!StringUtils.isBlank(billNo)) {
                        if(log !=null && StringUtils.isNotEmpty(log)) {
                            String storePath = "/taxc/tsate/msg/" + dynamicObject.getString("billno");
                            String url = FileUploadUtils.upload(storePath + ".txt", dynamicObject.getString("billno") + ".txt", is);
                            dynamicObject.set("deallog","FILE:"+url);
                        } else {
                            LOGGER.info(ResManager.loadKDString("日志信息为空不记录", "TsateDeclareRecordBusiness_0", "taxc-tsate-business", new Object[0]));
                            dynamicObject.set("deallog", "");
                        }
                    }

                } finally {
                    // The stream is closed in finally; an IOException raised inside is only logged
                    // and not rethrown, leaving deallog as it was.
                    if (is != null) {
                        is.close();
                    }
                }
            } catch (IOException e) {
                LOGGER.error("uploadLog error", e.getMessage());
            }
        }else {
            dynamicObject.set("deallog",log);
        }
    }


    /**
     * 错误处理
     *
     * @param recordId
     * @param dealLog
     * @param detailLog
     */
    public static void failRecord(Long recordId, String dealLog, String detailLog) {
        // Marks the record failed without changing detaillog_tag.
        failRecord(recordId,dealLog,detailLog,null);
    }

    /**
     * 错误处理
     * @param recordId
     * @param dealLog
     * @param detailLog
     * @param detailLogtag
     */
    public static void failRecord(Long recordId, String dealLog, String detailLog,String detailLogtag) {
        // Status always becomes FAIL; the detail log, processing log and tag are each written only
        // when non-empty, and the tag is replaced whole rather than merged as in dealDetailLog.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, META_KEY);
        record.set("executestatus", ExecuteStatusEnum.FAIL.getCode());
        if (StringUtils.isNotEmpty(detailLog)) {
            record.set("detaillog", detailLog);
        }
        if (StringUtils.isNotEmpty(dealLog)){
            uploadLogByLength(dealLog,record);
        }
        if (StringUtils.isNotEmpty(detailLogtag)){
            record.set("detaillog_tag", detailLogtag);
        }
        SaveServiceHelper.update(record);
    }

    /**
     * 根据TaxResult 判断状态
     * @param result
     * @param recordId
     */
    public static void updateRecordByTaxResult(TaxResult result,Long recordId){
        // The result message becomes the processing log; an empty message leaves deallog unchanged
        // while the status still switches to SUCCESS or FAIL.
        if (result.isSuccess()){
            updateRecord(recordId,result.getMessage(),null,ExecuteStatusEnum.SUCCESS);
        }else {
            updateRecord(recordId,result.getMessage(),null,ExecuteStatusEnum.FAIL);
        }
    }

    /**
     * 更新成功,直接成功
     *
     * @param recordId
     * @param dealLog
     * @param detailLog
     */
    public static void successRecord(Long recordId, String dealLog, String detailLog,String  detailLogTag) {
        // Mirror of failRecord that always sets SUCCESS and writes each log only when non-empty.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, META_KEY);
        record.set("executestatus", ExecuteStatusEnum.SUCCESS.getCode());
        if (StringUtils.isNotEmpty(detailLog)) {
            record.set("detaillog", detailLog);
        }
        if (StringUtils.isNotEmpty(dealLog)) {
            uploadLogByLength(dealLog, record);
        }
        if (StringUtils.isNotEmpty(detailLogTag)) {
            record.set("detaillog_tag", detailLogTag);
        }
        SaveServiceHelper.update(record);
    }

    public static List<DynamicObject> checkTimeoutRecord(List<Long> orgids, Long timeout, List<DynamicObject> taskType) {
        // Gets the existing tasks for the orgs and task types, marks those older than timeout
        // milliseconds as FAIL with timeout messages, and returns the rest.
        DynamicObject[] originDatas = TsateDeclareChecklistBusiness.getExistTaskNew(orgids,taskType);
        List<DynamicObject> timeoutList=new ArrayList<>(8);
        List<DynamicObject> normalList=new ArrayList<>(8);
        for (DynamicObject obj : originDatas) {
            Date startTime = obj.getDate("createtime");
            // Example: timeout 1800000 with a task created forty minutes ago marks it failed; a
            // task without createtime is never treated as timed out and stays in the returned
            // list.
            if (startTime != null && System.currentTimeMillis() - startTime.getTime() > timeout) {
                obj.set("executestatus", ExecuteStatusEnum.FAIL.getCode());
                obj.set("detailLog", ResManager.loadKDString("任务超时", "TsateDeclareRecordBusiness_1", "taxc-tsate-business", new Object[0]));
                obj.set("dealLog", ResManager.loadKDString("任务超时", "TsateDeclareRecordBusiness_1", "taxc-tsate-business", new Object[0]));
                // The tag message is formatted with the raw timeout value in milliseconds.
                obj.set("detaillog_tag", ResManager.loadKDString("任务超时%s", "TsateDeclareRecordBusiness_6", "taxc-tsate-business", timeout));
                timeoutList.add(obj);
            }else {
                normalList.add(obj);
            }
        }
        if (timeoutList.size()>0){
            // All timed-out records are updated in one batch, and only when there is at least one.
            SaveServiceHelper.update(timeoutList.toArray(new DynamicObject[]{}));
        }
        return normalList;
    }

    /**
     * 判断记录的组织和所属期起止是否和申报主表相同
     * @param declareMain
     * @param declareRecord
     * @return
     */
    public static boolean matchDeclareMain(DynamicObject declareMain,DynamicObject declareRecord){
        // Org ids and period dates must all match; the dates are compared as DateUtils.format
        // strings, so values differing only in parts the format leaves out count as equal.
        Date skssqq1 = declareMain.getDate("skssqq");
        Date skssqz1 = declareMain.getDate("skssqz");
        Long orgId1 = declareMain.getLong("org");

        Date skssqq2 = declareRecord.getDate("skssqq");
        Date skssqz2 = declareRecord.getDate("skssqz");
        Long orgId2= declareRecord.getLong("org");

        // compareTo compares the numeric values, not the Long object references.
        if (orgId1.compareTo(orgId2)!=0){
            return false;
        }

        if (!DateUtils.format(skssqq1).equals(DateUtils.format(skssqq2))){
            return false;
        }

        if (!DateUtils.format(skssqz1).equals(DateUtils.format(skssqz2))){
            return false;
        }
        return true;
    }

    /**
     * 将信息追加到日志信息详细信息
     * @param recordId
     * @param detailLog
     */
    public static void appendDetailLog(Long recordId, String detailLog){
        // A null id or a record that no longer exists is skipped without error.
        if (recordId==null){
            return;
        }
        boolean dataExist = QueryServiceHelper.exists(META_KEY,recordId);
        if (!dataExist){
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, META_KEY);
        if (StringUtils.isNotEmpty(detailLog)) {
            // Appends the text straight onto the existing tag with no separator, so "a" plus "b"
            // becomes "ab"; the record is updated only when detailLog is non-empty.
            StringBuilder logs=new StringBuilder(record.getString("detaillog_tag"));
            logs.append(detailLog);
            record.set("detaillog_tag",logs.toString());
            SaveServiceHelper.update(record);
        }

    }

    public static DynamicObject newSbbfileObjectByDeclaremain(DynamicObject declaremain,SupplierEnum supplier){
        // With no tax type or declaration type, the type is derived from the declaration main
        // object.
        return newSbbfileObjectByDeclaremain(declaremain, supplier,null,null);
    }

    /**
     * Builds, but does not save, a PROCESSING SBBFILE record taking org, filing date (sbrq into
     * sbqj) and period from the declaration main object.
     */
    public static DynamicObject newSbbfileObjectByDeclaremain(DynamicObject declaremain, SupplierEnum supplier, Long taxTypeId, DeclareTypeEnum declareType){
        //创建新的申报文件任务申报记录
        ExecuteTypeEnums executeType = ExecuteTypeEnums.SBBFILE;
        Map<String, Object> objParams = new HashMap<>(16);
        objParams.put("org", DeclarationMainFormBusniess.getPropertyIdFromDeclare(declaremain, "org"));
        objParams.put("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        objParams.put("sbqj", declaremain.getDate("sbrq"));
        objParams.put("skssqq", declaremain.getDate("skssqq"));
        objParams.put("skssqz", declaremain.getDate("skssqz"));
        objParams.put("channel", supplier.getCode());
        objParams.put("declarechannel", supplier.getId());
        objParams.put("tasktype", executeType.getId());
        objParams.put("executetype", executeType.getExecuteType());
        // An explicit declaration type wins; otherwise DeclarationMainFormBusniess derives it from
        // the main object.
        if (declareType!=null){
            objParams.put("type", declareType.getCode());
        }else{
            objParams.put("type", DeclarationMainFormBusniess.getDeclareTypeByModel3(declaremain));
        }
        objParams.put("taxtype", taxTypeId);
        return TsateDeclareRecordBusiness.newObjectByMetakey(objParams);
    }

    public static DynamicObject newRecordByTaskBaseVo(TaskBaseVo vo){
        // Returns the record unsaved; saveNewRecordByTaskBaseVo below builds the same record and
        // persists it.
        return newObjectByMetakey(newRecordByTaskBaseVoParams(vo));
    }
    public static DynamicObject saveNewRecordByTaskBaseVo(TaskBaseVo vo){
        return SaveServiceHelper.save(new DynamicObject[]{newObjectByMetakey(newRecordByTaskBaseVoParams(vo))})[0];
    }

    /**
     * Builds the newObjectByMetakey parameters for a PROCESSING record from the task object's org,
     * supplier and execute type.
     */
    public static Map<String,Object>  newRecordByTaskBaseVoParams(TaskBaseVo vo){
        Map<String,Object> objParams=new HashMap<>(16);
        objParams.put("org",vo.getOrgId());
        objParams.put("executestatus",ExecuteStatusEnum.PROCESSING.getCode());
        objParams.put("channel", vo.getSupplier().getCode());
        objParams.put("declarechannel", vo.getSupplier().getId());
        objParams.put("tasktype", vo.getExecuteType().getId());
        objParams.put("executetype", vo.getExecuteType().getExecuteType());
        Map<Object,Object> requestMap=new HashMap<>(8);
        requestMap.put("requestData",vo);
        // The whole task object is serialised into detaillog_tag as {"requestData": ...}, keeping
        // the originating request on the record.
        objParams.put("detaillog_tag",JSON.toJSONString(requestMap));
        return objParams;
    }


    /**
     * 增加图片信息记录
     * @param recordId
     * @param picUrl
     */
    public static void addPic(Long recordId,List<String> picUrl){
        // Loads the record with a fixed field list; when the id matches nothing, no change is
        // made.
        DynamicObject[]  dyns = BusinessDataServiceHelper.load(META_KEY,
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org," +
                        "skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel," +
                        "sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle," +
                        "importlogs.log,dimentionindex,taskcontext_tag",
                new QFilter[]{new QFilter("id", QCP.equals, recordId)});
        if (dyns.length>0){
            DynamicObject record = dyns[0];

            addPic(record,picUrl);
            SaveServiceHelper.update(record);
        }

    }

    /**
     * Appends the new URLs to those already stored and rewrites piclog as {"imageUrlList":[...]};
     * duplicates are kept, so existing ["a"] plus ["b"] becomes ["a","b"]. The record is not saved
     * here.
     */
    public static void addPic(DynamicObject record,List<String> picUrl) {
        List<String> urls=getPic(record);
        urls.addAll(picUrl);
        Map<String,Object> map=new HashMap<>();
        map.put(PICLOG_URLLIST,urls);

        String content = JSON.toJSONString(map);
        LOGGER.info(ResManager.loadKDString("图片信息：{}", "TsateDeclareRecordBusiness_2", "taxc-tsate-business", new Object[0]), content);
        // Over 240 characters with a billno, the JSON is uploaded as <billno>.txt under
        // /taxc/tsate/data/ and piclog keeps the returned URL; without a billno the long JSON
        // stays inline.
        if (content.length()>240){
            try {
                InputStream is = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
                try {
                    String billNo = record.getString("billno");
                    if (StringUtil.isNotBlank(billNo)) {
                        String storePath = "/taxc/tsate/data/" + billNo;
                        String url = FileUploadUtils.upload(storePath + ".txt", billNo + ".txt", is);
                        content=url;
                        LOGGER.info(ResManager.loadKDString("使用文件存储，图片URL：{}", "TsateDeclareRecordBusiness_3", "taxc-tsate-business", new Object[0]), content);
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            } catch (IOException e) {
                // An IOException is only logged; content then still holds the JSON, which is
                // stored inline.
                LOGGER.error("DirectDeclareLogUtils dealPicxx", e.getMessage());
            }

        }
        record.set("piclog",content);
    }

    public static void cleanPic(DynamicObject record) {
        // Clears piclog in memory only; the caller saves.
        record.set("piclog","");
    }

    /**
     * Loads the record by id and reads its picture URLs.
     */
    public static List<String> getPic(Long recordId) {
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(recordId, META_KEY);
        return getPic(dyn);
    }

    /**
     * piclog holds either the JSON itself or a reference to an uploaded file; it is parsed as JSON
     * first, and only if that throws is it read as a file and parsed again.
     */
    public static List<String> getPic(DynamicObject record){
        List<String> list=new ArrayList<>();
        String picLog = record.getString("piclog");
        // An empty piclog gives an empty list.
        if (StringUtil.isEmpty(picLog)){
            return list;
        }
        Object jsonObj = null;
        try {
            jsonObj = JSON.parseObject(picLog);
        } catch (Exception e1) {
            LOGGER.info("error msg:{}",ExceptionUtils.getExceptionStackTraceMessage(e1));
            String fileStr = FileUploadUtils.getFileString(picLog);
            // Empty file content, or content that fails to parse, also yields an empty list
            // instead of an exception.
            if (StringUtil.isEmpty(fileStr)){
                LOGGER.info(ResManager.loadKDString("文件内容为空", "TsateDeclareRecordBusiness_4", "taxc-tsate-business", new Object[0]));
                return list;
            }
            try {
                jsonObj = JSON.parseObject(fileStr);
            }  catch (Exception e2) {
                LOGGER.info("error msg:{}",ExceptionUtils.getExceptionStackTraceMessage(e2));
                LOGGER.error(ResManager.loadKDString("获取文件", "TsateDeclareRecordBusiness_5", "taxc-tsate-business", new Object[0]));
                return list;
            }
        }
        // Only a JSON object with an imageUrlList array gives URLs; anything else returns the
        // empty list.
        if (jsonObj instanceof JSONObject){
            JSONArray array = ((JSONObject) jsonObj).getJSONArray(PICLOG_URLLIST);
            if (array !=null) {
                for (int i = 0; i < array.size(); i++) {
                    String url = array.getString(i);
                    list.add(url);
                }
            }
        }
        return list;
    }

    /**
     * 带事件触发器来源保存tsate_declare_record
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param declareType
     * @param supplier
     * @param executeType
     * @param eventTrigger
     * @return
     */
    public static DynamicObject assembleDeclareRecordWithEventTrigger(Long orgId, Date skssqq, Date skssqz, String declareType, SupplierEnum supplier, ExecuteTypeEnums executeType,String eventTrigger) {
        // The record already carries its id and billno from assembleDeclareRecordNoSave, so one
        // save persists it with the trigger in taskcontext_tag.
        DynamicObject dynamicObject = assembleDeclareRecordNoSave(orgId, skssqq, skssqz, declareType, supplier, executeType);
        //设置eventTrigger
        JSONObject context=new JSONObject();
        context.put("eventTrigger",eventTrigger);
        dynamicObject.set("taskcontext_tag",context.toJSONString());
        DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return data[0];
    }

    /**
     * 保存至申报任务主表，并传入涉税事项信息至任务上下文字段（taskcontext）
     * @param orgId 所属组织
     * @param supplier 供应商
     * @param taxtypeId 税种
     * @param taxsourceTypeIds
     * @return 申报任务主表
     */
    public static DynamicObject assembleTaxsourceDownloadRecord(Long orgId, SupplierEnum supplier, Long taxtypeId, List<Long> taxsourceTypeIds) {
        // Download task of type SYXXXZ with no period and no declaration type.
        DynamicObject dynamicObject = assembleDeclareRecordNoSave(
                orgId,
                null,
                null,
                null,
                supplier,
                ExecuteTypeEnums.SYXXXZ
                );
        String billno = dynamicObject.getString("billno");
        // When the tax category id is known, billno gets the enum constant's name as suffix, for
        // example billno B becomes B-<constant name>.
        TaxCategoryEnum taxCategoryEnum = TaxCategoryEnum.valueOfId(taxtypeId);
        if (StringUtil.isNotBlank(billno) && taxCategoryEnum != null){
            // The billno is suffixed with the tax category name.
            dynamicObject.set("billno",billno+"-"+taxCategoryEnum.name());
        }
        dynamicObject.set("taxtype",taxtypeId);
        JSONObject context=new JSONObject();
        // taxtypeid enters the context only when non-null; for a non-empty list, the first id is
        // stored as taxsourcetypeid and the whole list as taxsourcetypeids.
        if (taxtypeId!=null){
            context.put("taxtypeid",taxtypeId);
        }
        if (taxsourceTypeIds!=null && taxsourceTypeIds.size()>0){
            context.put("taxsourcetypeid",taxsourceTypeIds.get(0));
            context.put("taxsourcetypeids",taxsourceTypeIds);
        }
        dynamicObject.set("taskcontext_tag",context.toJSONString());
        DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return data[0];
    }


    /**
     * 新建SJYZ类型任务，并记录申报配置id
     * @param orgId
     * @param supplier
     * @param declareConfigId
     * @return
     */
    public static DynamicObject assembleSjyzDeclareRecord(Long orgId,SupplierEnum supplier,Long declareConfigId){
        // SJYZ task whose context records the declaration configuration id.
        DynamicObject dynamicObject = assembleDeclareRecordNoSave(
                orgId,
                null,
                null,
                null,
                supplier,
                ExecuteTypeEnums.SJYZ
        );
        JSONObject context=new JSONObject();
        context.put("declareconfigid",declareConfigId);
        dynamicObject.set("taskcontext_tag",context.toJSONString());
        DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return data[0];
    }


    /**
     * CKBGDXZ task covering the given period, with the date type and document numbers kept in its
     * context.
     */
    public static DynamicObject assembleBgdDownloadRecord(Long orgId, SupplierEnum supplier, String dateType, Date ssqq, Date ssqz, List<String> bgdNos) {
        DynamicObject dynamicObject = assembleDeclareRecordNoSave(
                orgId,
                ssqq,
                ssqz,
                null,
                supplier,
                ExecuteTypeEnums.CKBGDXZ
        );

        JSONObject context=new JSONObject();
        context.put("dateType",dateType);
        if (bgdNos!=null){
            // The number list is stored as a JSON string inside the JSON context, so ["A","B"]
            // appears there as the string "[\"A\",\"B\"]".
            context.put("bgdnos", JSON.toJSONString(bgdNos));
        }
        dynamicObject.set("taskcontext_tag",context.toJSONString());
        DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return data[0];
    }

    /**
     * RYXXBS task whose context keeps the gather ids as a JSON string, like bgdnos above.
     */
    public static DynamicObject assemblePersonalGatherRecord(Long orgId, SupplierEnum supplier, List<Long> gatherIds) {
        DynamicObject dynamicObject = assembleDeclareRecordNoSave(
                orgId,
                null,
                null,
                null,
                supplier,
                ExecuteTypeEnums.RYXXBS
        );
        JSONObject context=new JSONObject();
        context.put("personalGatherIds", JSON.toJSONString(gatherIds));
        dynamicObject.set("taskcontext_tag",context.toJSONString());
        DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return data[0];

    }

    /**
     * YBSS task saved with no task context.
     */
    public static DynamicObject assemblePersonalYbssRecord(Long orgId, SupplierEnum supplier, List<Long> gatherIds) {
        DynamicObject dynamicObject = assembleDeclareRecordNoSave(
                orgId,
                null,
                null,
                null,
                supplier,
                ExecuteTypeEnums.YBSS
        );


        DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return data[0];

    }

    /**
     * 保存至申报任务主表，并插入到数据库
     * @param orgId 所属组织
     * @param skssqq 实际所属起始时间
     * @param skssqz 实际所属截止时间
     * @param declareType 申报类型
     * @param supplier 供应商
     * @param executeType 任务实体
     * @return 申报任务主表
     */
    public static DynamicObject assembleDeclareRecord(Long orgId, Date skssqq, Date skssqz, String declareType, SupplierEnum supplier, ExecuteTypeEnums executeType,TaxCategoryEnum taxCategoryEnum) {
        // Same as the NoSave variant with a tax category, then persisted in a single save.
        DynamicObject dynamicObject = assembleDeclareRecordNoSave(orgId, skssqq, skssqz, declareType, supplier, executeType, taxCategoryEnum);
        DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return data[0];
    }

    public static DynamicObject assembleDeclareRecordBySbbId(String sbbid,Long orgId,Date skssqq,Date skssqz,String declareType,SupplierEnum supplier,ExecuteTypeEnums executeType){
        // Sets the table id as sbbid before the single save.
        DynamicObject dynamicObject = assembleDeclareRecordNoSave(orgId, skssqq, skssqz, declareType, supplier, executeType);
        dynamicObject.set("sbbid",sbbid);
        DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return data[0];
    }


    /**
     * 组装申报任务主表实体，不保存
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param declareType
     * @param supplier
     * @param taskType
     * @return
     */
    public static DynamicObject assembleDeclareRecordNoSave(Long orgId, Date skssqq, Date skssqz, String declareType, SupplierEnum supplier, ExecuteTypeEnums taskType,TaxCategoryEnum taxCategoryEnum) {
        // Builds a PROCESSING record without saving it. The id is drawn ahead of time from the
        // table's sequence via DB.genLongId, so the object already has an id and billno before any
        // save.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        dynamicObject.set("id", DB.genLongId("t_tsate_declare_record"));
        //基础信息
        dynamicObject.set("org", orgId);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("createtime", new Date());
        // Creator comes from getUserId of the request context.
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        dynamicObject.set("skssqz", skssqz);
        dynamicObject.set("type", declareType);
        dynamicObject.set("billstatus", "C");
        // taxtype is set only when a tax category is given.
        if (Objects.nonNull(taxCategoryEnum)) {
            dynamicObject.set("taxtype", taxCategoryEnum.getId());
        }
        dynamicObject.set("executetype", taskType.getExecuteType());
        dynamicObject.set("tasktype", taskType.getId());
        dynamicObject.set("channel", supplier.getCode());
        dynamicObject.set("declarechannel", supplier.getId());

        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        String billno = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno", billno);
        //设置维度索引
        dynamicObject.set("dimentionindex", getDimetionIndexOfTask(dynamicObject,taskType));
        return dynamicObject;
    }

    /**
     * 组装申报任务主表实体，不保存
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param declareType
     * @param supplier
     * @param taskType
     * @return
     */
    public static DynamicObject assembleDeclareRecordNoSave(Long orgId, Date skssqq, Date skssqz, String declareType, SupplierEnum supplier, ExecuteTypeEnums taskType) {
        return assembleDeclareRecordNoSave(orgId, skssqq, skssqz, declareType, supplier, taskType,null);
    }

    public static String getDimetionIndexOfTask(DynamicObject taskrecordDyn,ExecuteTypeEnums executeType){
        // org may hold a referenced object, after a load, or a bare id, after set("org", id) as in
        // the builders here; the id is read accordingly, and the same applies to tasktype below.
        Long orgid = taskrecordDyn.getLong("org.id");
        if (!(taskrecordDyn.get("org") instanceof DynamicObject)) {
            orgid = taskrecordDyn.getLong("org");
        }

        Date skssqq = taskrecordDyn.getDate("skssqq");
        String qqStr = DateUtils.format(skssqq);
        Date skssqz = taskrecordDyn.getDate("skssqz");

        String qzStr = DateUtils.format(skssqz);
        Long tasktypeId = taskrecordDyn.getLong("tasktype.id");
        if (!(taskrecordDyn.get("tasktype") instanceof DynamicObject)) {
            tasktypeId = taskrecordDyn.getLong("tasktype");
        }
        String sbbtype = taskrecordDyn.getString("type");

        // QCXZ key order is start_org_end_tasktype_type; org 100, task type 7 and type T give
        // "<start>_100_<end>_7_T", each date formatted by DateUtils.format.
        if (ExecuteTypeEnums.QCXZ==executeType){
            return qqStr+"_"+orgid+"_"+qzStr+"_"+tasktypeId+"_"+sbbtype;
        }
        return null;
    }


    /**
     * 判断已经运行的任务是否可以被重新刷新
     * @param taskRecordId
     * @param enableAfterCreateTimeMin
     * @return
     */
    public static boolean checkEnableRefreshByCreateTime(Long taskRecordId, int enableAfterCreateTimeMin) {
        // Loads only createtime for the given record.
        QFilter q = new QFilter("id", QCP.equals, taskRecordId);
        DynamicObject[] dyns = BusinessDataServiceHelper.load(META_KEY, "createtime", new QFilter[]{q});
        //判断是否大于间隔分钟
        if (dyns!=null && dyns.length>0){
            Date createTime = dyns[0].getDate("createtime");
            if (createTime == null){
                return false;
            }
            // True once at least the given number of minutes have passed: 5 minutes is 300000 ms,
            // so a task created six minutes ago may be refreshed. A missing record or null
            // createtime gives false. The 1000L factor makes the final product a long.
            if (new Date().getTime()-createTime.getTime()>=enableAfterCreateTimeMin*60*1000L){
                return true;
            }
        }
        return false;
    }
}
