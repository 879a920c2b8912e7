/*
 * Runs one gated query and stores its rows in the shared Context as a list of field-to-value maps
 * under dataKey. This lets Calculate and later conditions read the results by key.
 */
package kd.taxc.tsate.business.datafetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取数：条件满足时查询数据，按行放入数据池
 */
public class FetchData {

    private static final String ALIAS = " as ";

    private Context context;

    private Condition condition;

    public FetchData(Context context, Condition condition) {
        this.context = context;
        this.condition = condition;
    }

    /**
     * @param condition 数据池条件，为null时直接取数
     * @param dataKey 结果在数据池中的key，值为 List<Map<字段,值>>
     * @param metaName 实体
     * @param fields 字段，可带 as 别名
     * @param filters 查询条件
     */
    public void query(QFilter condition, String dataKey, String metaName, String[] fields, QFilter[] filters) {
        // this.condition is the Condition evaluator, and the parameter condition is the filter it
        // checks. When the check fails, no query runs and dataKey is not written.
        if (!this.condition.check(condition)) {
            return;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(metaName, String.join(",", fields), filters);
        List<Map<String, Object>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> map = new HashMap<>(fields.length);
            for (String field : fields) {
                String key = field.trim();
                // The alias is found case-insensitively on a lowercased copy, and the index is
                // then used on the original text. For example, "org.number AS orgnum" gives the
                // key "orgnum", while a field with no alias keeps its full text, such as
                // "org.number".
                int aliasIndex = key.toLowerCase().lastIndexOf(ALIAS);
                if (aliasIndex >= 0) {
                    key = key.substring(aliasIndex + ALIAS.length()).trim();
                }
                // The value is read from the row under the same name the select produced, so an
                // aliased field must be read by its alias.
                map.put(key, row.get(key));
            }
            list.add(map);
        }
        // Any earlier value under dataKey is replaced, and an empty result stores an empty list
        // rather than nothing.
        context.putData(dataKey, list);
    }
}
