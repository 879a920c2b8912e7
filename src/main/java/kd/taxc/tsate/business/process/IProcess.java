package kd.taxc.tsate.business.process;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.msg.msgtype.TsateMsg;

/**
 * Implementations may return null, as TsateTaskMsgHandler does when no processor matches.
 */
public interface IProcess {
    /**
     * 消息处理
     *
     * @param msg 消息对象
     * @return r
     */
    TaxResult action(TsateMsg msg);

}
