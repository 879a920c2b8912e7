/*
 * Receives the keyed events DataSyncProcess raises during a sync pass.
 */
package kd.taxc.tsate.business.datasync;

/**
 * 事件监听
 */
public interface EventListener {

    void onEvent(SyncEvent event);
}
