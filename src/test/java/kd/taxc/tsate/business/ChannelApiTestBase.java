/*
 * Lets channel tests run against a local server: the host rows saved before each test are the ones
 * ChannelApiRequest puts in front of every path.
 */
package kd.taxc.tsate.business;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import standin.ChannelApiServer;

/** Base of the tests that run channel tasks: one channels' API stand-in per class, and the channels' hosts pointed at it. */
public abstract class ChannelApiTestBase extends StoreTestBase {

    protected static ChannelApiServer api;

    @BeforeAll
    static void startApi() {
        api = ChannelApiServer.start();
    }

    @AfterAll
    static void stopApi() {
        api.stop();
    }

    @BeforeEach
    void pointChannelsAtApi() {
        for (String channel : new String[]{"qxy", "xn", "singapore"}) {
            save("tsate_param_setting", "key", channel + "_api_host", "value", api.baseUrl());
        }
    }
}
