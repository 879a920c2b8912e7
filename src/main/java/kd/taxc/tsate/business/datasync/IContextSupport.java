package kd.taxc.tsate.business.datasync;

/**
 * 同步上下文接口
 */
public interface IContextSupport {

    /**
     * 获取同步上下文
     */
    SyncContext getContext();

    /**
     * 设置同步上下文
     */
    void setContext(SyncContext ctx);

}
