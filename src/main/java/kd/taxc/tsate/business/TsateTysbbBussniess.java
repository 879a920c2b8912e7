/*
 * Queries two declaration entities and groups the rows into maps of lists with
 * CommonUtils.buildInfoToMap, keyed by a chosen field: sbbid for the first query, org for the
 * second.
 */
package kd.taxc.tsate.business;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.helper.CommonUtils;

public class TsateTysbbBussniess {
    /**
     * The field list is used only by getTysbbInfoBySbbIds.
     */
    private static final String QUERY_LIST = "id,sbbid,zsxm,zspm,startdate,enddate";

    public static Map<Long, List<DynamicObject>> getTysbbInfoBySbbIds(List<Long> sbbIds) {
        DynamicObjectCollection tysbbInfo = QueryServiceHelper.query("totf_sjfzsf_dtb",
                QUERY_LIST,
                new QFilter("sbbid", QCP.in, sbbIds).toArray()
        );
        return CommonUtils.buildInfoToMap("sbbid", tysbbInfo);
    }


    public static Map<Long, List<DynamicObject>> getTysbbInfoByFilters(QFilter[] lists) {
        // Entry fields are aliased so that each row carries one entry's values next to its header
        // id, org and type. A bill with several entries therefore gives several rows under the
        // same org key.
        DynamicObjectCollection tysbbInfo = QueryServiceHelper.query("totf_tysb_declare_main",
                "id,org,type,entryentity.zspm as zspm,entryentity.zszm as zszm,entryentity.startdate as startdate,entryentity.enddate as enddate", lists);
        return CommonUtils.buildInfoToMap("org", tysbbInfo);
    }


}
