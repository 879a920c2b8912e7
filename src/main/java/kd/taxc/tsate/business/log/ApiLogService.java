/*
 * Builds, writes and reads API call logs in the tsate_api_log log store, keyed by log name and
 * task record id. genLog fills an ApiLog, writeLog inserts it, and queryOneLog reads it back by
 * the same opname and task record id as a string. queryOneLogBySbbid first finds the newest
 * finished declare record for a declaration form and then looks up its log.
 */
package kd.taxc.tsate.business.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

public class ApiLogService {

    //组裝日志
    public static ApiLog genLog(LogCfgEnum name, String descr, String url, String req, String rep, Long taskRecordId){
        ApiLog log = new ApiLog();
        log.setOpname(name.getName());
        log.setOpdesc(descr);
        log.setUrl(url);
        log.setReq(req);
        log.setRep(rep);
        // The id is stored as text, so a null id becomes "null". queryOneLog converts the id the
        // same way, so the two values match.
        log.setTaskrecordId(taskRecordId + "");
        return log;
    }

    //写日志
    public static void writeLog(ApiLog log){
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("tsate_api_log");
        DynamicObject dynamicObject = new DynamicObject(entityType);
        // The primary key is generated explicitly before insert, from the t_tsate_api_log
        // sequence.
        dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, DB.genLongId("t_tsate_api_log"));
        dynamicObject.set("opname", log.getOpname());
        dynamicObject.set("opdesc", log.getOpdesc());
        dynamicObject.set("url", log.getUrl());
        // The req and rep columns hold fixed labels. The actual payloads go into the _tag fields,
        // which queryOneLog reads.
        dynamicObject.set("req", "req info");
        dynamicObject.set("req_tag", log.getReq());
        dynamicObject.set("rep", "rep info");
        dynamicObject.set("rep_tag", log.getRep());
        dynamicObject.set("opdate", new Date());
        dynamicObject.set("taskrecordid", log.getTaskrecordId());
        dynamicObject.set("username", RequestContext.get().getUserName());
        List<DynamicObject> objects = new ArrayList<>();
        objects.add(dynamicObject);
        LogORM logORM = LogORM.create();
        logORM.insert(objects);
    }

    //查询日志
    public static ApiLog queryOneLog(LogCfgEnum logName, Long taskRecordId){
        LogORM logORM = LogORM.create();
        QFilter qFilter = new QFilter("opname" ,"=", logName.getName());
        qFilter.and("taskrecordid", "=", taskRecordId + "");
        ApiLog logInfo = new ApiLog();
        // With no matching row, an empty ApiLog is returned rather than null. If several rows
        // arrive, the last row read fills the object.
        try(DataSet ds = logORM.queryDataSet("tsate_api_log", "id,username,opname,opdesc,opdate,req,req_tag,rep,rep_tag,url,taskrecordid"
                , new QFilter[]{qFilter},1,0)){
            while(ds.hasNext()){
                Row row = ds.next();
                logInfo.setId(row.getLong("id"));
                logInfo.setOpdate(row.getDate("opdate"));
                logInfo.setUrl(row.getString("url"));
                logInfo.setReq(row.getString("req_tag"));
                logInfo.setRep(row.getString("rep_tag"));
                logInfo.setOpname(row.getString("opname"));
                logInfo.setOpdesc(row.getString("opdesc"));
            }
        }
        return logInfo;
    }

    public static ApiLog queryOneLogBySbbid(LogCfgEnum logName, ExecuteTypeEnums executeType, Long sbbid){
        QFilter q = new QFilter("sbbid", "=", sbbid + "");
        q.and("executetype", "=", executeType.getExecuteType());
        // Records still processing are excluded, so only finished executions are considered.
        q.and("executestatus", "!=", ExecuteStatusEnum.PROCESSING.getCode());
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_declare_record",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log,dimentionindex,taskcontext_tag",
                new QFilter[]{ q });
        if(dyns.length <= 0){
            return null;
        }

        DynamicObject latestDyn = dyns[0];
        // Keeps the record with the latest createtime. On equal times the earlier one in the array
        // stays, and records with a null createtime are never preferred over the first.
        for(DynamicObject dyn : dyns){
            Date dynTime = dyn.getDate("createtime");
            Date latestDynTime = latestDyn.getDate("createtime");

            if(dynTime != null && latestDynTime != null && dynTime.after(latestDynTime)){
                latestDyn = dyn;
            }
        }

        Long latestRecordId = latestDyn.getLong("id");
        return queryOneLog(logName, latestRecordId);
    }
}
