/*
 * Routes each received message, via reflection, to a handler class named by the
 * tsate_task_msg_handler setting, or to TsateTaskMsgHandler when that setting is empty. The result
 * true means the handler ran without throwing.
 */
package kd.taxc.tsate.business.msg.reciver;

import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.msg.msgtype.TsateMsg;

public class TsateTaskMsgReciver extends AsyncMsgReciver {

    private static Log logger = LogFactory.getLog(TsateTaskMsgReciver.class);

    @Override
    public boolean onRecive(TsateMsg msg) {
        // The parent returns false, and that result is ignored.
        super.onRecive(msg);
        try {
            String clazzName = TsateCommonConfig.getInstance().getPramSettingValue("tsate_task_msg_handler");
            //如果有配置此参数，则可以路由到其他的处理方式
            if (StringUtils.isEmpty(clazzName)) {
                clazzName = "kd.taxc.tsate.business.process.TsateTaskMsgHandler";
            }
            Class clazz = Class.forName(clazzName);
            Method method = clazz.getMethod("onRecive", TsateMsg.class);
            // A new handler instance is made for each message; any failure, including one thrown
            // inside the handler, is logged and yields false.
            method.invoke(clazz.newInstance(), msg);
            return true;
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return false;
    }
}
