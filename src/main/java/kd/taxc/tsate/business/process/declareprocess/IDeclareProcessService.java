package kd.taxc.tsate.business.process.declareprocess;

import kd.taxc.tsate.business.process.IProcess;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.DelcareTaskContext;

/**
 * 申报服务抽象接口
 */
public interface IDeclareProcessService extends IProcess {

    /**
     * 开始申报动作
     */
    Action startDeclareTaskAction(DelcareTaskContext ctx);

    /**
     * 刷新任务状态
     */
    Action refreshTaskStatusAction(DelcareTaskContext ctx);

}
