package kd.taxc.tsate.business.process.accountprocess;

import kd.taxc.tsate.business.process.IProcess;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.AccountTaskContext;

/**
 * ClassName: IGsAccountProcessService
 *
 */
public interface IGsAccountProcessService extends IProcess {

    // 同步登录信息
    public Action syncGsLoginInfoAction(AccountTaskContext taskCtx);
}
