/*
 * Reads the value field of a parameter-setting row, returning null instead of failing when the row
 * itself is null.
 */
package kd.taxc.tsate.common.util.sec;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 参数设置（tsate_param_setting）取值
 */
public class TsateParamSettingUtil {

    /**
     * 参数行的值，行为空返回 null
     */
    public static String getValue(DynamicObject row) {
        if (row == null) {
            return null;
        }
        return row.getString("value");
    }
}
