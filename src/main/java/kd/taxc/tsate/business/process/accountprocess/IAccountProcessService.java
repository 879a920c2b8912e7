package kd.taxc.tsate.business.process.accountprocess;

import kd.taxc.tsate.business.process.IProcess;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.AccountTaskContext;

/**
 * ClassName: IAccountProcessService
 *
 */
public interface IAccountProcessService extends IProcess {

    // 同步登录信息
    public Action syncQsLoginInfoAction(AccountTaskContext taskCtx);
}
