// Stand-in for the sister app's thread-pool enum: pool name and size.
package kd.taxc.bdtaxr.business.executor;

public enum ThreadPoolEnum {

    TAXC_TSATE_TASK("taxc-tsate-task", 4);

    private final String poolName;
    private final int size;

    ThreadPoolEnum(String poolName, int size) {
        this.poolName = poolName;
        this.size = size;
    }

    public String getPoolName() {
        return poolName;
    }

    public int getSize() {
        return size;
    }
}
