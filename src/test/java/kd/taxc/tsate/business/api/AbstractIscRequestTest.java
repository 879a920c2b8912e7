/*
 * Checks that an AbstractIscRequest subclass posts straight to the target URL while its switch is
 * off. Once the switch row is saved, it routes the call through MicroServiceApiDispatcher using
 * the API code the subclass derives from the URL. A local ChannelApiServer answers both routes. A
 * wrapping dispatcher records each request it handles, so the test can tell which route each post
 * took.
 */
package kd.taxc.tsate.business.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.tsate.business.StoreTestBase;
import standin.ChannelApiServer;
import standin.MicroServiceApiDispatcher;

class AbstractIscRequestTest extends StoreTestBase {

    /** A caller's request class: its own switch key and its path-to-API-code mapping. */
    private static class BgdRequest extends AbstractIscRequest {
        protected String name() {
            return "bgd";
        }

        protected boolean getIscSwitch() {
            // querySwitch is given the key of a tsate_param_setting row, and saving that row with
            // value on midway flips the route.
            return querySwitch("xn_isc_switch");
        }

        protected String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params) {
            // Any other path yields null, which makes the dispatcher route fail with the apiNumber
            // error checked at the end.
            return url.endsWith("/bgd/query") ? "xn_bgd_query" : null;
        }
    }

    // A37
    @Test
    void postsDirectlyOrThroughTheIntegrationService() {
        ChannelApiServer api = ChannelApiServer.start();
        List<JSONObject> dispatched = new ArrayList<>();
        // The wrapper defers to the normal dispatcher, so replies are unchanged while each request
        // JSON is kept for inspection.
        DispatchServiceHelper.register("MicroServiceApiDispatcher", new MicroServiceApiDispatcher() {
            public String executeTaxService(String request) {
                dispatched.add(JSON.parseObject(request));
                return super.executeTaxService(request);
            }
        });
        try {
            api.seed("bgd", "B1", new JSONObject().fluentPut("nsrsbh", "N1").fluentPut("bgdno", "B1"));
            String url = api.baseUrl() + "/bgd/query";
            Map<String, String> headers = Collections.singletonMap("appKey", "k");
            String body = "{\"nsrsbh\":\"N1\"}";

            Object direct = new BgdRequest().post(url, headers, body);
            // Saving this row switches later posts to the dispatcher route, while the post just
            // before it went direct.
            save("tsate_param_setting", "key", "xn_isc_switch", "value", "on");
            Object viaIsc = new BgdRequest().post(url, headers, body);

            assertEquals("B1", JSON.parseObject((String) direct).getJSONArray("data").getJSONObject(0).getJSONObject("DecData").getString("bgdno"));
            // Both routes reach the same server path and return the same body, so the server
            // counts two hits while the dispatcher saw only one request.
            assertEquals(direct, viaIsc);
            assertEquals(1, dispatched.size());
            assertEquals("xn_bgd_query", dispatched.get(0).getString("apiNumber"));
            assertEquals(2, api.received("/bgd/query").size());
            // With the switch on, a URL that the subclass cannot map fails before dispatch, with a
            // KDBizException whose message begins with the apiNumber error.
            KDBizException e = assertThrows(KDBizException.class, () -> new BgdRequest().post(api.baseUrl() + "/declare/submit", headers, body));
            assertTrue(e.getMessage().startsWith("解析apiNumber为空"), e.getMessage());
        } finally {
            api.stop();
            // Puts back a plain dispatcher so the recording one does not carry over into other
            // tests.
            DispatchServiceHelper.register("MicroServiceApiDispatcher", new MicroServiceApiDispatcher());
        }
    }
}
