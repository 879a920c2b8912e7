/*
 * Runs as a scheduled background task that syncs login-info lifecycle data for a single parameter
 * record. It reports progress at 0 and 100, then sends its result back through feedbackCustomdata
 * by writing resultStatus (and failureReason on error) into the task parameter map.
 */
package kd.taxc.tsate.business;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TsateTgzhRegisterTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(TsateTgzhRegisterTask.class);
    private  final static String PARSE_DATA_FOR_SHOW = "parseDataForShow";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try{
            String feedbackMsg = ResManager.loadKDString("数据计算中，请稍后。","TaxDeclareCalTask_0","taxc-bdtaxr");
            feedbackProgress(0, feedbackMsg, null);
            // A missing paramsid becomes 0. A value that is not numeric throws
            // NumberFormatException, which the catch below turns into a failed result.
            Long id = Long.parseLong(String.valueOf(map.getOrDefault("paramsid", "0")));
            // The whole task map is passed on as well as the id, so any other job parameters reach
            // the sync call.
            TsateDeclareConfigBusiness.syncLoginInfoLifecycleBySupplierByParams(Collections.singletonList(id),map);
            feedbackProgress(100, feedbackMsg, null);
            map.put("resultStatus", "true");
            feedbackCustomdata(map);
        }catch (Exception e){
            map.put("resultStatus","false");
            map.put("failureReason",e.getMessage());
            String stackTraceMessage = StringUtil.getStackTraceMessage(e);
            LOGGER.error("TaxDeclareCalTask:{}",stackTraceMessage);
            feedbackCustomdata(map);
        }

    }
}
