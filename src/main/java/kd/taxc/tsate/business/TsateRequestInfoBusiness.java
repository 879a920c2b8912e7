/*
 * Records and tracks requests sent to tax channels in the tsate_declare_status_info entity. Each
 * saveRequestId variant builds a record in running state holding the request id, record id,
 * declaration form id and type, plus the channel and org when given. Later calls find records by
 * record id, by form id with channel, or by request id, and move executestatus to another code.
 * The request type and status constants below are the string values stored in requesttype and
 * executestatus.
 */
package kd.taxc.tsate.business;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 申报状态信息 Business
 *
 */
public class TsateRequestInfoBusiness {

    /**
     * Request type codes stored in requesttype.
     */
    public static final String TYPE_DECLARE = "1";

    public static final String TYPE_PAY = "2";

    public static final String TYPE_ZHUANKAI = "3";

    public static final String TYPE_VELIFY = "4";

    public static final String TYPE_SBZF = "5";

    public static final String TYPE_QCXZ = "6";

    public static final String TYPE_TBZT = "7";

    public static final String TYPE_LSXZ = "8";//历史数据下载

    public static final String TYPE_YBSS = "9";//一表申报

    /**
     * Status codes stored in executestatus; buildDynamicObject creates every new record with
     * STATUS_RUNNING.
     */
    public static final String STATUS_RUNNING = "1";
    public static final String STATUS_SUCCESS = "2";
    public static final String STATUS_FAIL = "3";

    /**
     * 保存requestid
     *
     * @param requestId
     * @param recordId
     * @param type
     */
    public static void saveRequestId(String requestId, String recordId, String sbbid, String type) {
        // This overload sets neither org nor channel on the record.
        DynamicObject dyn = buildDynamicObject(null, requestId, recordId, sbbid, type,null);
        SaveServiceHelper.save(new DynamicObject[]{dyn});
    }

    /**
     * 保存requestid
     *
     * @param requestId
     * @param recordId
     * @param type
     * @param supplier
     */
    public static void saveRequestId(String requestId, String recordId, String sbbid, String type, SupplierEnum supplier) {
        DynamicObject dyn = buildDynamicObject(null, requestId, recordId, sbbid, type, supplier);
        SaveServiceHelper.save(new DynamicObject[]{dyn});
    }
    
    /**
     * 保存requestid
     *
     * @param requestId
     * @param recordId
     * @param type
     * @param supplier
     */
    public static void saveRequestId(String orgId,String requestId, String recordId, String sbbid, String type, SupplierEnum supplier) {
        DynamicObject dyn = buildDynamicObject(orgId, requestId, recordId, sbbid, type, supplier);
        SaveServiceHelper.save(new DynamicObject[]{dyn});
    }

    /**
     * Org and channel are set only when given, so records built without them keep the entity's
     * default values for those fields, while executestatus is always running at creation.
     */
    private static DynamicObject buildDynamicObject(String orgId, String requestId, String recordId, String sbbid, String type, SupplierEnum supplier) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("tsate_declare_status_info");
        dyn.set("requestid", requestId);
        dyn.set("recordid", recordId);
        dyn.set("sbbid", sbbid);
        dyn.set("requesttype", type);
        dyn.set("executestatus", STATUS_RUNNING);
        if (supplier != null) {
            dyn.set("channel", supplier.getId());
        }
        if (orgId != null) {
            dyn.set("org",orgId);
        }
        return dyn;
    }

    /**
     * Overwrites the request and record ids on an already loaded object and saves it, leaving its
     * status unchanged.
     */
    public static void updateRequestId(String requestId, String recordId, DynamicObject requestObj) {
        requestObj.set("requestid", requestId);
        requestObj.set("recordid", recordId);
        SaveServiceHelper.save(new DynamicObject[]{requestObj});
    }

    /**
     * @param recordId
     * @param type     1-申报，2-缴款
     * @return
     */
    public static String queryOneRequesdId(String recordId, String type, String status) {
        // Returns the request id of the first matching record, or null when none matches; it
        // behaves the same as queryOneRequestId.
        DynamicObject dyn = queryOne(recordId, type, status);
        if (dyn != null) {
            return dyn.getString("requestid");
        }
        return null;
    }

    public static DynamicObject queryOne(String recordId, String type, String status) {

        // A null type or status widens the search; the first loaded record is returned, or null
        // when none match.
        List<DynamicObject> requestObjs = query(recordId, type, status);
        if (CollectionUtils.isEmpty(requestObjs)) {
            return null;
        }
        return requestObjs.get(0);
    }

    /**
     * supplier must be non-null because its id is read. Only running records with this form, org
     * and channel are searched, and a miss returns an empty string rather than null.
     */
    public static String queryReuestId(String sbbid, Long orgid, String type, SupplierEnum supplier) {
        QFilter filter = new QFilter("sbbid", "=", sbbid);
        filter.and("org", "=", orgid);
        if (type != null) {
            filter.and("requesttype", "=", type);
        }
        filter.and("executestatus", "=", STATUS_RUNNING);
        filter.and("channel", "=", supplier.getId());

        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_declare_status_info", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity,type,skssqq,skssqz,requestid,org,detailinfo,detailinfo_tag,executestatus,sbbid,requesttype,recordid,entryentity.seq,entryentity.modifierfield,entryentity.modifydatefield", new QFilter[]{filter});
        if (dyns == null || dyns.length == 0) {
            return "";
        }
        return dyns[0].getString("requestid");
    }

    /**
     * @param recordId
     * @param type
     * @param status
     * @return
     */
    public static String queryOneRequestId(String recordId, String type, String status) {
        DynamicObject dyn = queryOne(recordId, type, status);
        return dyn == null ? null : dyn.getString("requestid");
    }

    /**
     * @param recordId
     * @param type     1-申报，2-缴款
     * @return
     */
    public static List<DynamicObject> query(String recordId, String type, String status) {

        // 创建查询条件，相当于sql的where条件;
        QFilter filter = new QFilter("recordid", "=", recordId);

        if (type != null) {
            filter.and("requesttype", "=", type);
        }
        if (status != null) {
            filter.and("executestatus", "=", status);
        }
        // 传递实体标识，需要查询申报状态信息，查询条件，查询的数据范围值，不传默认全部；
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_declare_status_info", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity,type,skssqq,skssqz,requestid,org,detailinfo,detailinfo_tag,executestatus,sbbid,requesttype,recordid,entryentity.seq,entryentity.modifierfield,entryentity.modifydatefield", new QFilter[]{filter});
        // Arrays.asList returns a fixed-size list backed by the loaded array, so callers cannot
        // add or remove elements.
        return Arrays.asList(dyns);
    }

    public static void updateStatus(String requestId, ExecuteStatusEnum status) {
        // Every record sharing the request id gets the new status code in one batch update.
        QFilter filter = new QFilter("requestid", "=", requestId);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_declare_status_info", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity,type,skssqq,skssqz,requestid,org,detailinfo,detailinfo_tag,executestatus,sbbid,requesttype,recordid,entryentity.seq,entryentity.modifierfield,entryentity.modifydatefield", new QFilter[]{filter});
        for (DynamicObject dyn : dyns) {
            dyn.set("executestatus", status.getCode());
        }
        SaveServiceHelper.update(dyns);
    }

    /**
     * 根据 ID 更新执行状态
     *
     * @param id
     * @param status
     * @param info
     */
    public static void updateStatusWithStatusInfo(Long id, ExecuteStatusEnum status, String info) {
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject request = BusinessDataServiceHelper.loadSingle("tsate_declare_status_info", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity,type,skssqq,skssqz,requestid,org,detailinfo,detailinfo_tag,executestatus,sbbid,requesttype,recordid,entryentity.seq,entryentity.modifierfield,entryentity.modifydatefield",
                new QFilter[]{filter});
        // A missing id is ignored silently; otherwise the status code and the info text are
        // written together.
        if (request == null) {
            return;
        }
        request.set("executestatus", status.getCode());
        request.set("detailinfo_tag", info);
        SaveServiceHelper.update(request);
    }

    public static DynamicObject getSzyhRequestBySbbIdAndStatus(String sbbid, String status) {
        // Looks up a declaration request of the SZYH channel for this form in the given status.
        return getRequest(sbbid, status, RequestTypeEnum.DECLARE, SupplierEnum.SZYH);
    }

    public static DynamicObject getRequest(String sbbid, String status, RequestTypeEnum requestType, SupplierEnum supplier) {
        // A null request type becomes a single-space code and a null supplier becomes channel 0.
        // These filters are therefore never dropped: they match only records stored with those
        // exact values.
        String requestTypeCode = requestType == null ? " " : requestType.getCode();
        Long channelId = supplier == null ? 0L : supplier.getId();
        QFilter qFilter = new QFilter("sbbid", "=", sbbid)
                .and(new QFilter("channel", "=", channelId))
                .and(new QFilter("requesttype", "=", requestTypeCode))
                .and(new QFilter("executestatus", "=", status));
        return BusinessDataServiceHelper.loadSingle("tsate_declare_status_info", MetadataUtil.getAllFieldString("tsate_declare_status_info"), new QFilter[]{qFilter});
    }
}
