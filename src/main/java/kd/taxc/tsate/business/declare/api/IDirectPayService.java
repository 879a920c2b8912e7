package kd.taxc.tsate.business.declare.api;

import java.util.List;
import java.util.Map;

/**
 * 直连缴款服务
 */
public interface IDirectPayService extends ISupplierSupport {

    /**
     * 缴款校验，申报表id-错误信息
     */
    Map<Long, String> validatePayData(List<Long> declareIds);

    /**
     * 生成缴款任务
     */
    List<Map<String, Object>> sendTask(List<Long> declareIds);
}
