package kd.taxc.tsate.business.declare.api;

import java.util.List;
import java.util.Map;

/**
 * 申报作废服务
 */
public interface ICancelDeclareService extends ISupplierSupport {

    /**
     * 作废校验，申报表id-错误信息
     */
    Map<Long, String> validateCancelData(List<Long> declareIds);

    /**
     * 生成作废任务
     */
    List<Map<String, Object>> sendTask(List<Long> declareIds);
}
