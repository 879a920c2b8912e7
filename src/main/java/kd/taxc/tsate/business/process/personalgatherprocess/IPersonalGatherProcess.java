package kd.taxc.tsate.business.process.personalgatherprocess;

import kd.taxc.tsate.business.process.IProcess;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.PersonalGatherTaskContext;

/**
 * 人员信息采集服务抽象接口
 */
public interface IPersonalGatherProcess extends IProcess {

    /**
     * 开始申报动作
     */
    Action startDeclareTaskAction(PersonalGatherTaskContext ctx);

    /**
     * 刷新任务状态
     */
    Action refreshTaskStatusAction(PersonalGatherTaskContext ctx);

    /**
     * 身份信息验证提交
     */
    Action syncPersonStatusAction(PersonalGatherTaskContext ctx);

}
