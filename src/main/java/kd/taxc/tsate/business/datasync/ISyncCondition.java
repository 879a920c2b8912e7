package kd.taxc.tsate.business.datasync;

/**
 * 同步条件判断
 */
public interface ISyncCondition extends IContextSupport {

    /**
     * 条件检测
     */
    boolean check();

}
