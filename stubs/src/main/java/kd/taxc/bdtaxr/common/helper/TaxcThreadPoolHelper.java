// Stand-in for the sister app's thread-pool helper: runs tasks on named pools with the caller's
// request and operation context installed in the worker.
package kd.taxc.bdtaxr.common.helper;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;

public class TaxcThreadPoolHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxcThreadPoolHelper.class);

    private static final Map<ThreadPoolEnum, ExecutorService> POOLS = new ConcurrentHashMap<>();

    public static Future<?> submit(Callable<?> call, ThreadPoolEnum pool, RequestContext rc, OperationContext oc) {
        ExecutorService executor = POOLS.computeIfAbsent(pool, TaxcThreadPoolHelper::newPool);
        return executor.submit(() -> {
            RequestContext.set(rc);
            OperationContext.set(oc);
            try {
                return call.call();
            } catch (Throwable e) {
                LOGGER.error(e);
                return null;
            } finally {
                RequestContext.set(null);
                OperationContext.set(null);
            }
        });
    }

    private static ExecutorService newPool(ThreadPoolEnum pool) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(pool.getSize(), runnable -> {
            Thread thread = new Thread(runnable, pool.getPoolName() + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
