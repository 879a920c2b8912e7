package kd.taxc.tsate.business.datasync;

/**
 * 数据收集
 */
public interface IDataGather extends IContextSupport {

    /**
     * 收集数据 
     */
    SyncData gatherData();

}
