/*
 * Runs one synchronisation pass built from pluggable parts: an optional ISyncCondition gate, an
 * IDataGather producing SyncData, and an ISyncChannel that sends it. The same SyncContext is
 * pushed into each part just before it is used, so the context and the parts must be set before
 * sync is called. An optional EventListener is told when the condition step and the send step have
 * finished.
 */
package kd.taxc.tsate.business.datasync;

import kd.bos.exception.KDBizException;

/**
 * 同步流程处理
 */
public class DataSyncProcess implements IContextSupport {

    private SyncContext ctx;
    private ISyncCondition syncCondition;
    private IDataGather dataGather;
    private ISyncChannel syncChannel;
    private EventListener eventListener;

    /**
     * 执行同步操作
     */
    public void sync() {
        // The context is checked first, then the two mandatory parts. The condition is optional.
        if (this.ctx == null) {
            throw new KDBizException("context not init");
        }
        if (dataGather == null || syncChannel == null) {
            throw new KDBizException("process component not initalized");
        }
        // 条件判断
        if (syncCondition != null) {
            // The context is injected immediately before check so the condition reads the current
            // pass's data. A false result ends the pass without gathering, sending or raising any
            // event.
            syncCondition.setContext(ctx);
            boolean checkRs = syncCondition.check();
            if (!checkRs) {
                return;
            }
        }
        // Fires even when no condition is configured, in which case the event data is null.
        event("afterCondition", syncCondition);

        // 收集数据
        dataGather.setContext(ctx);
        // The channel gets the context before gathering, so both parts see the same context the
        // condition may have changed.
        syncChannel.setContext(ctx);
        SyncData data = dataGather.gatherData();
        // 发送
        syncChannel.send(data);

        // Fires once send has returned. Its boolean result is not inspected.
        event("afterSync", syncChannel);
    }

    public ISyncCondition getSyncCondition() {
        return syncCondition;
    }

    public void setSyncCondition(ISyncCondition syncCondition) {
        this.syncCondition = syncCondition;
    }

    public IDataGather getDataGather() {
        return dataGather;
    }

    public void setDataGather(IDataGather dataGather) {
        this.dataGather = dataGather;
    }

    public ISyncChannel getSyncChannel() {
        return syncChannel;
    }

    public void setSyncChannel(ISyncChannel syncChannel) {
        this.syncChannel = syncChannel;
    }

    @Override
    public SyncContext getContext() {
        return ctx;
    }

    @Override
    public void setContext(SyncContext ctx) {
        this.ctx = ctx;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Does nothing without a listener. Otherwise it wraps the key and data in a new SyncEvent.
     */
    private void event(String eventKey, Object eventData) {
        if (this.eventListener != null) {
            SyncEvent event = new SyncEvent();
            event.setEventData(eventData);
            event.setEventKey(eventKey);
            eventListener.onEvent(event);
        }
    }

}
