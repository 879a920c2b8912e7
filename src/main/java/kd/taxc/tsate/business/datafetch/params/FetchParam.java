/*
 * Holds the parts of one fetch: the pool condition, the target data key, the entity name, the
 * fields and the query filters. These mirror the parameters of FetchData.query. Both collections
 * start as empty modifiable lists so callers can add to them without a setter, and the setters
 * replace the lists entirely.
 */
package kd.taxc.tsate.business.datafetch.params;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.orm.query.QFilter;

/**
 * 取数参数
 */
public class FetchParam {

    /**
     * 数据池条件
     */
    private QFilter condition;

    /**
     * 结果在数据池中的key
     */
    private String dataKey;

    private String metaName;

    /**
     * filds holds select field texts, which may carry an " as " alias as FetchData expects.
     */
    private Collection<String> filds = new ArrayList<>(8);

    private Collection<QFilter> filters = new ArrayList<>(8);

    public QFilter getCondition() {
        return condition;
    }

    public void setCondition(QFilter condition) {
        this.condition = condition;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public String getMetaName() {
        return metaName;
    }

    public void setMetaName(String metaName) {
        this.metaName = metaName;
    }

    public Collection<String> getFilds() {
        return filds;
    }

    public void setFilds(Collection<String> filds) {
        this.filds = filds;
    }

    public Collection<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(Collection<QFilter> filters) {
        this.filters = filters;
    }
}
