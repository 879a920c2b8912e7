/*
 * Stores and reads mock strings in a shared cache through CacheHelper, keying each entry by the
 * current request's trace id unless ignoreTrace is set, in which case every caller uses the same
 * key. An empty key is ignored on write and yields null on read.
 */
package kd.taxc.tsate.business.mock;

import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.util.CacheHelper;

/**
 * Mock支持：Mock参数按traceId关联缓存，忽略traceId时全局共享
 */
public class MockSupportByTranceId {
    
    private boolean ignoreTrace=false;
    
    public boolean isIgnoreTrace() {
        return ignoreTrace;
    }

    public void setIgnoreTrace(boolean ignoreTrace) {
        this.ignoreTrace = ignoreTrace;
    }

    public void setMockParams(String k, String v) {
        if (StringUtils.isEmpty(k)) {
            return;
        }
        // Entries are written with a fixed lifetime argument of 60 * 2, so a mock value disappears
        // on its own after that period.
        CacheHelper.put(getAppCacheKey(k), v, 60 * 2);
    }

    public String getMockParams(String k) {
        if (StringUtils.isEmpty(k)) {
            return null;
        }
        return CacheHelper.get(getAppCacheKey(k));
    }

    private String getAppCacheKey(String k) {
        // A trace-scoped key looks like traceId_tsate_mock_k, while the global one is
        // tsate_mock_k, so reading in one mode does not find a value written in the other.
        if(!ignoreTrace) {
            RequestContext ctx = RequestContext.get();
            String traceId = ctx.getTraceId();
            return traceId + "_tsate_mock_" + k;
        }
        return "tsate_mock_" + k;
    }

}
