/*
 * Facade that wires one Context into a Condition, a FetchData and a Calculate so that all three
 * read and write the same data pool. Callers load initial data with initContext, then call fetch
 * and cal. These can be guarded by condition, and each step can see values written by the earlier
 * ones.
 */
package kd.taxc.tsate.business.datafetch;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.tsate.business.datafetch.params.CalCommand;
import kd.taxc.tsate.business.datafetch.params.FetchParam;
import kd.taxc.tsate.common.util.ExceptionUtil;

public class Fetcher {

    private static Log LOG = LogFactory.getLog(Fetcher.class);

    /**
     * Field initializers run in textual order, so context exists before Condition captures it and
     * before the constructor passes it to FetchData and Calculate.
     */
    private Context context = new Context();

    private FetchData fetchData;

    private Condition condition = new Condition(context);

    private Calculate calculate;

    public Fetcher() {
        fetchData = new FetchData(context, condition);
        calculate = new Calculate(context, condition);
    }

    public void initContext(Map<String, Object> map) {
        context.setData(map);
    }

    /**
     * 获取执行上下文
     */
    public Context getContext() {
        return context;
    }
    
    /**
     * 条件判断
     */
    public boolean condition(QFilter filter) {
        return condition.check(filter);
    }

    /**
     * 数据集获取
     */
    public void fetch(FetchParam p) {
        // Converts the parameter's field and filter lists to arrays and hands them, with the
        // guarding condition, data key and metadata name, to FetchData.query.
        fetchData.query(p.getCondition(), p.getDataKey(), p.getMetaName(), p.getFilds().toArray(new String[0]),
            p.getFilters().toArray(new QFilter[0]));
    }

    /**
     * 计算执行 
     */
    public void cal(CalCommand command) {
        
        // Calculation failures are logged and not rethrown: the stack trace first, then the
        // command and the whole context serialized as JSON. A caller cannot tell from the return
        // whether cal succeeded.
        try {
            calculate.excute(command);
        } catch (Exception e) {
            LOG.error(ExceptionUtil.toString(e));
            StringBuilder err = new StringBuilder(ResManager.loadKDString("FETCHRE计算错误。", "Fetcher_0", "taxc-tsate-business"));
            err.append(ResManager.loadKDString("指令信息：", "Fetcher_1", "taxc-tsate-business")).append(command).append("\n");
            err.append(ResManager.loadKDString("上下文:", "Fetcher_2", "taxc-tsate-business")).append(
                    JSON.toJSONString(context));
            LOG.error(err.toString());
        }

    }

}
