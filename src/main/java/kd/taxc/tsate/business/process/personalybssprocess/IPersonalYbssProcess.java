/*
 * Adds to the IProcess contract the one step a personal ybss process must expose: building the
 * Action that starts a declare task.
 */
package kd.taxc.tsate.business.process.personalybssprocess;

import kd.taxc.tsate.business.process.IProcess;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.PersonalYbssTaskContext;

public interface IPersonalYbssProcess extends IProcess {
    /**
     * 启动申报任务
     */
    Action startDeclareTaskAction(PersonalYbssTaskContext ctx);
}
