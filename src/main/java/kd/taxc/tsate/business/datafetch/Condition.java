/*
 * Evaluates a QFilter tree against the in-memory data pool held in the shared Context instead of
 * running it as a database query. Each node's operator is resolved against the value stored under
 * its property key, and then nested filters are folded into that result one by one.
 */
package kd.taxc.tsate.business.datafetch;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class Condition {

    private Context context;

    public Condition(Context context) {
        this.context = context;
    }

    /**
     * 条件判断
     */
    public boolean check(QFilter filter) {
        
        // A missing filter means no restriction, so the check passes.
        if (filter == null) { //无条件
            return true;
        }
        String qKey = filter.getProperty();
        String qcp = filter.getCP();
        Object qValue = filter.getValue();
        
        boolean r = false;
        // The filter value is the receiver of equals. A pool value of null therefore simply fails
        // the comparison.
        if ("=".equals(qcp)) {
            Object v = context.getData(qKey);
            
            if (qValue.equals(v)) {
                r = true;
            }
        } else if ("in".equals(qcp)) {
            Object v = context.getData(qKey);

            // Both sides of "in" must be collections; any other shape is rejected with a business
            // exception naming the key.
            if (!(v instanceof Collection)) {
                throw new KDBizException(ResManager.loadKDString("数据池查询参数格式不正确，期望Collection，key:%s。",
                    "Condition_0", "taxc-tsate-business", qKey));
            }
            
            if (!(qValue instanceof Collection)) {
                throw new KDBizException(ResManager.loadKDString("查询条件参数格式不正确，期望Collection，key:%s。",
                    "Condition_1", "taxc-tsate-business", qKey));
            }
            
            // 查询条件中的每个值都须在数据池中存在
            r = true;
            // Every query value must appear in the pool collection. With query [A,B] and pool
            // [A,C], A is found but B is not, so the result is false. An empty query collection
            // yields true.
            for (Object qObj : (Collection) qValue) {
                boolean tmpR = false;
                for (Object obj : (Collection) v) {
                    if (obj.equals(qObj)) {
                        tmpR = true;
                        break;
                    }
                }
                r = r && tmpR;
            }

        } else if ("exists".equals(qcp)) {
            // "exists" is true for a non-empty collection or any non-null non-collection value.
            // "not exists" is its exact complement. An unrecognised operator leaves r false.
            Object v = context.getData(qKey);
            if (v instanceof Collection) {
                Collection c = (Collection) v;
                if (c.size() != 0) {
                    r = true;
                }
            } else {
                if (v != null) {
                    r = true;
                }
            }
        } else if ("not exists".equals(qcp)) {
            Object v = context.getData(qKey);
            if (v instanceof Collection) {
                Collection c =(Collection)v;
                if (c.size() == 0) {
                    r = true;
                }
            } else {
                if (v == null) {
                    r = true;
                }
            }
        }
        // 子条件
        List<QFilter.QFilterNest> nestFilter = filter.getNests(false);

        // Nests are folded left to right with no precedence. For a base filter plus an AND nest x
        // and an OR nest y, the result is (base && x) || y. Short-circuiting means an AND child is
        // not evaluated once r is false, and an OR child is not evaluated once r is true.
        for (QFilter.QFilterNest q : nestFilter) {
            QFilter childQ = q.getFilter();
            if (q.isAnd()) { // and
                r = r && check(childQ);
            } else { // or
                r = r || check(childQ);
            }
        }
        return r;
    }

}
