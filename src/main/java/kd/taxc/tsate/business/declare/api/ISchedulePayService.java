package kd.taxc.tsate.business.declare.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 预约缴款服务
 */
public interface ISchedulePayService extends ISupplierSupport {

    /**
     * 预约缴款校验，申报表id-错误信息
     */
    Map<Long, String> validateYyjk(List<Long> declareIds);

    /**
     * 设置预约缴款
     */
    List<Map<String, Object>> updateStatusByYyjk(List<Long> declareIds, Date payDate);

    /**
     * 取消预约缴款校验，申报表id-错误信息
     */
    Map<Long, String> validateCancelYyjk(List<Long> declareIds);

    /**
     * 取消预约缴款
     */
    List<Map<String, Object>> updateStatusByCancelYyjk(List<Long> declareIds);
}
