// Stand-in for the sister app's JSON utility (fastjson based).
package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static String toJson(Object o) {
        return JSON.toJSONStringWithDateFormat(o, "yyyy-MM-dd HH:mm:ss");
    }
}
