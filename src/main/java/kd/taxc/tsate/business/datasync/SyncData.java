/*
 * Carries one untyped data object being synchronized.
 */
package kd.taxc.tsate.business.datasync;

/**
 * 同步数据
 */
public class SyncData {

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
