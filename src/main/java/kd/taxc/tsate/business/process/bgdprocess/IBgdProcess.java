/*
 * Task process with download and refresh steps. As its note states, a multi-step task must update
 * the task status when an Action fails.
 */
package kd.taxc.tsate.business.process.bgdprocess;

import kd.taxc.tsate.business.process.IProcess;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.BgdDownloadTaskContext;

/**
 * ClassName: IBgdProcess
 * <b>note</b> 多步骤任务的接口定义, 需要在Action失败时更新任务状态。
 *
 */
public interface IBgdProcess extends IProcess {


    public Action dowload(BgdDownloadTaskContext taskContext);

    public Action refresh(BgdDownloadTaskContext taskContext);
}
