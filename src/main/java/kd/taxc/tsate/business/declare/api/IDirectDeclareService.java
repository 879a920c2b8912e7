package kd.taxc.tsate.business.declare.api;

import java.util.List;
import java.util.Map;

/**
 * 直连申报服务
 */
public interface IDirectDeclareService extends ISupplierSupport {

    /**
     * 申报前校验，每个有提示的申报表一条：sbbid,isfail,isrisk,isdialog,istip,failmsg,riskmsg,dialogmsg,tipmsg
     */
    List<Map<String, Object>> validateDeclareData(List<Long> declareIds);

    /**
     * 生成申报任务：sbbid,taskrecordid,isfail,failmsg,supplier,action
     */
    List<Map<String, Object>> sendTask(List<Long> declareIds);
}
