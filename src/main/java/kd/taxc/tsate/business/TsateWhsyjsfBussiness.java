/*
 * Fetches the detail rows for the given sbbid values from TotfDeclareDetailServiceHelper and
 * groups them by sbbid.
 */
package kd.taxc.tsate.business;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.totf.TotfDeclareDetailServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * 文化事业建设费申报业务相关
 */

public class TsateWhsyjsfBussiness {

    public static Map<Long, List<Map<String, Object>>> getWhsyjsfsbbInfoBySbbIds(List<Long> sbbIds) {
        Map<Long, List<Map<String, Object>>> maps = new HashMap<>();
        TaxResult<List<Map<String, Object>>> result = TotfDeclareDetailServiceHelper.getWhsyjsfDetailBySbbId(sbbIds);
        // A null result or empty data leaves the empty map, so callers always get a map. Rows
        // without sbbid are dropped. Each sbbid is converted through its string form, so Long and
        // numeric string values both work, while a non-numeric value throws NumberFormatException.
        if(result !=null && EmptyCheckUtils.isNotEmpty(result.getData())) {
            List<Map<String, Object>> infos = result.getData();
            maps = infos.stream().filter(s -> s.get("sbbid") != null).collect(Collectors.groupingBy(s -> Long.valueOf(String.valueOf(s.get("sbbid")))));
        }
        return maps;
    }
}
