/*
 * Groups the detail rows of the totf_sjfzsf_dtb entity by their declaration form id. Each row
 * becomes a string map holding the levy item, the levy subitem, and the period start and end dates
 * formatted as yyyy-MM-dd.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * <功能描述> 其他税费申报业务类
 */
public class TsateQtsfBussiness {

    private static final String SBB_ID = "sbbid";

    /**
     * 查询数据封装
     *
     * @param ids id集合
     */
    public static Map<String, List<Map<String, String>>> queryQtsfSbbTaxInfo(List<Long> ids) {
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids);
        Map<String, List<Map<String, String>>> map = new HashMap<>(16);
        // A null or empty id list, or a query that returns no rows, gives an empty map with no
        // keys.
        if (CollectionUtils.isEmpty(ids)) {
            return map;
        }
        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("totf_sjfzsf_dtb",
                "sbbid,zsxm,zspm,startdate,enddate", new QFilter[]{sbbidFilter});
        if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
            return map;
        }
        // Once any rows exist, every requested id gets a key, its string form, and an id with no
        // matching rows maps to an empty list. All rows are scanned once for each id.
        for (Long id : ids) {
            List<Map<String, String>> infoList = new ArrayList<>(16);
            for (DynamicObject ccxwsZb : tcretCcxwsZbs) {
                // 只收集属于当前申报表的明细
                if (!Long.valueOf(ccxwsZb.getLong(SBB_ID)).equals(id)) {
                    continue;
                }
                Map<String, String> info = new HashMap<>();
                info.put("zsxm", ccxwsZb.getString("zsxm"));
                info.put("zspm", ccxwsZb.getString("zspm"));
                info.put("skssqq", DateUtils.format(ccxwsZb.getDate("startdate"), "yyyy-MM-dd"));
                info.put("skssqz", DateUtils.format(ccxwsZb.getDate("enddate"), "yyyy-MM-dd"));
                infoList.add(info);
            }
            map.put(id + "", infoList);
        }
        return map;
    }
}
