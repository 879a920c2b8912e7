/*
 * Base class that stores the injected SyncContext, so sync parts only implement their own logic.
 */
package kd.taxc.tsate.business.datasync;

/**
 * 上下文支持
 */
public class SyncContextSupport implements IContextSupport {

    private SyncContext ctx;

    @Override
    public SyncContext getContext() {
        return ctx;
    }

    @Override
    public void setContext(SyncContext ctx) {
        this.ctx = ctx;
    }

}
