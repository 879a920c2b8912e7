// Stand-in for the remote scheduled-payment service: cancelling removes the declarations'
// scheduled pay records (bdtaxr_pay_record with sbbid and paytype "2"); a paid one (paystatus "1")
// cannot be cancelled.
package standin;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class DeferPayApplyService {

    /** The number of scheduled pay records cancelled. */
    public int cancelPay(List<Long> declareIds) {
        QFilter scheduled = new QFilter("sbbid", "in", declareIds).and("paytype", "=", "2");
        QFilter paid = new QFilter("sbbid", "in", declareIds).and("paytype", "=", "2").and("paystatus", "=", "1");
        if (QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{paid})) {
            throw new KDBizException(ResManager.loadKDString("预约缴款已完成缴款，不能取消。", "DeferPayApplyService_0", "taxc-bdtaxr"));
        }
        return DeleteServiceHelper.delete("bdtaxr_pay_record", new QFilter[]{scheduled});
    }
}
