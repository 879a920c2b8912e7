/*
 * Acts as the mutable key-value pool that FetchData writes query results into and Calculate reads
 * operands from and writes results to. It is a plain HashMap with no synchronization.
 */
package kd.taxc.tsate.business.datafetch;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据池：取数、条件判断和计算共用
 */
public class Context {

    private Map<String, Object> data = new HashMap<>(16);

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * 以传入数据初始化数据池（复制，不改动传入的map）
     */
    public void setData(Map<String, Object> data) {
        // A null argument gives an empty pool, and either way the previous contents are discarded.
        this.data = data == null ? new HashMap<>(16) : new HashMap<>(data);
    }

    public Object getData(String key) {
        return data.get(key);
    }

    public void putData(String key, Object value) {
        data.put(key, value);
    }
}
