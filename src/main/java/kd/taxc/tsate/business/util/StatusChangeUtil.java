/*
 * Forwards declaration-status and task-record-status updates to a class loaded by name at run
 * time, calling its methods through reflection. Both methods turn any failure into a logged error
 * and a false result, so callers only ever see a boolean.
 */
package kd.taxc.tsate.business.util;

import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class StatusChangeUtil {

    private static final Log logger = LogFactory.getLog(StatusChangeUtil.class);

    /**
     * 通过反射调用直连模块，更新申报状态
     *
     * @param sbbid         申报表id
     * @param updateType    更新的类型
     * @param declareStatus 申报状态
     */
    public static boolean updateDeclareStatusProxy(String sbbid, String updateType, String declareStatus) {

        try {
            String clazzName = "kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils";
            Class clazz = Class.forName(clazzName);
            // newInstance needs a public no-argument constructor, and updateDeclareStatus is then
            // called on that instance.
            Object o = clazz.newInstance();

            Method m = clazz.getMethod("updateDeclareStatus", String.class, String.class, String.class);
            // A null return would fail on unboxing inside the try block, so it too is logged and
            // yields false.
            return (Boolean) m.invoke(o, sbbid, updateType, declareStatus);
        } catch (Exception e) {
            logger.error(e);
        }

        return false;
    }


    public static boolean updateRecordStatusProxy(Long recordId, String executStatus, StringBuilder failedLog, boolean awaysLog) {
        try {
            String clazzName = "kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils";
            Class clazz = Class.forName(clazzName);

            Method m = clazz.getMethod("updateTaskRecordStatus", Long.class, String.class, StringBuilder.class, Boolean.class);
            // The null receiver means updateTaskRecordStatus must be static; awaysLog is boxed
            // here to match the Boolean.class parameter.
            return (Boolean) m.invoke(null, recordId, executStatus, failedLog, awaysLog);
        } catch (Exception e) {
            logger.error(e);
        }

        return false;
    }

}
