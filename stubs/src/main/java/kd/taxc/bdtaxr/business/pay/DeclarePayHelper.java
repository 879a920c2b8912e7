// Stand-in for the sister app's pay helper: checks bdtaxr_pay_record rows of declarations (field
// sbbid) whose paystatus is "1" (paid) or "2" (paying).
package kd.taxc.bdtaxr.business.pay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeclarePayHelper {

    /** sbbid to message for declarations already paid or being paid. */
    public static Map<String, String> checkPayRecordStatusForFastpayMulit(Map<String, String> sbbnos, Map<String, Long> orgIds,
                                                                         Map<String, String> templateTypes) {
        return check(sbbnos, ResManager.loadKDString("申报表%s已缴款或正在缴款，不能再次发起缴款。", "DeclarePayHelper_0", "taxc-bdtaxr-business"));
    }

    /** sbbid to message for declarations that cannot be voided because they are paid or being paid. */
    public static Map<String, String> checkPayRecordStatusForInvalidDeclareMulit(Map<String, String> sbbnos) {
        return check(sbbnos, ResManager.loadKDString("申报表%s已缴款或正在缴款，不能作废申报。", "DeclarePayHelper_1", "taxc-bdtaxr-business"));
    }

    private static Map<String, String> check(Map<String, String> sbbnos, String message) {
        Map<String, String> result = new HashMap<>(8);
        if (sbbnos == null || sbbnos.isEmpty()) {
            return result;
        }
        List<Long> ids = new ArrayList<>();
        sbbnos.keySet().forEach(id -> ids.add(Long.valueOf(id)));
        QFilter filter = new QFilter("sbbid", "in", ids).and("paystatus", "in", Arrays.asList("1", "2"));
        for (DynamicObject record : QueryServiceHelper.query("bdtaxr_pay_record", "sbbid", new QFilter[]{filter})) {
            String sbbid = String.valueOf(record.getLong("sbbid"));
            result.put(sbbid, String.format(message, sbbnos.get(sbbid)));
        }
        return result;
    }
}
