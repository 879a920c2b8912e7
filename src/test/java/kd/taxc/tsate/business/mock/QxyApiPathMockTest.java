/*
 * Stores mock responses in QxyApiPathMock per path, either under the current trace id of
 * RequestContext or globally. getMockInfoPriority must answer from the trace's entry first and
 * fall back to the global one. An empty path is never stored. Entries outlive the instance: a new
 * QxyApiPathMock still sees the trace-a answer.
 */
package kd.taxc.tsate.business.mock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.business.mock.api.QxyApiPathMock;

class QxyApiPathMockTest extends StoreTestBase {

    // B6
    @Test
    void answersPerTraceFirstThenGlobally() {
        QxyApiPathMock mock = new QxyApiPathMock();
        RequestContext.get().setTraceId("trace-a");
        mock.setMockInfo(false, "/declare/submit", "{\"code\":\"a\"}");
        mock.setMockInfo(true, "/declare/submit", "{\"code\":\"global\"}");
        // The empty path is dropped, so reading "" below returns null.
        mock.setMockInfo(false, "", "ignored");
        assertEquals("{\"code\":\"a\"}", mock.getMockInfoPriority("/declare/submit"));
        assertNull(mock.getMockInfo(false, ""));

        RequestContext.get().setTraceId("trace-b");
        // trace-b has no entry of its own; only the global answer is found for it.
        assertNull(mock.getMockInfo(false, "/declare/submit"));
        assertEquals("{\"code\":\"global\"}", mock.getMockInfoPriority("/declare/submit"));

        RequestContext.get().setTraceId("trace-a");
        assertEquals("{\"code\":\"a\"}", new QxyApiPathMock().getMockInfo(false, "/declare/submit"));
    }
}
