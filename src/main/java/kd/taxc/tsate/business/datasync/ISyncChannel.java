package kd.taxc.tsate.business.datasync;

/**
 * 同步通道
 */
public interface ISyncChannel extends IContextSupport {

    /**
     * 发送同步数据
     */
    boolean send(SyncData data);

}
