/*
 * Writes one operation log record per call to the tsate_operate_log entity. The record is stamped
 * with the tsate app id, the current user's id and name, and the current time.
 */
package kd.taxc.tsate.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务操作日志
 */
public class LogUtil {

    private static final String LOG_ENTITY = "tsate_operate_log";

    /**
     * 记一条操作日志：单据标识、单据编号、操作名称、操作描述及当前用户和时间
     */
    public static void insertOperateLog(String entityNumber, String billNo, String opName, String opDesc) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("bizobj", entityNumber);
        log.set("billno", billNo);
        log.set("opname", opName);
        log.set("opdescription", opDesc);
        log.set("appid", "tsate");
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("username", RequestContext.get().getUserName());
        log.set("optime", new Date());
        // Each call creates and saves its own record at once; nothing is batched.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
