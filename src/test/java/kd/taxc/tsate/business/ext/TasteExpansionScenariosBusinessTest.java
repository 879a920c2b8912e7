/*
 * Registers ICollectionDeclareDataService plug-ins on the collectiondata extension point through
 * PluginProxy, then calls executeDeclareCollectionDataExt. The results of all plug-ins are
 * expected to merge into one map in registration order, with a later plug-in replacing an earlier
 * value under the same key. An exception from any plug-in must yield an empty map rather than
 * propagate.
 */
package kd.taxc.tsate.business.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.taxc.tsate.extpoint.declare.ICollectionDeclareDataService;
import kd.taxc.tsate.business.StoreTestBase;

/** B4: extra declaration data collected from the plug-ins of the collectiondata extension point. */
class TasteExpansionScenariosBusinessTest extends StoreTestBase {

    private static final String POINT = "taxc.tsate.business.directdeclare.collectiondata";

    @Test
    void pluginDataMergedLaterPluginWins() {
        // The first plug-in echoes sbbid from the input and sets source, and the second sets only
        // source. The merge should therefore keep sbbid 9 and source wms, two keys in all.
        PluginProxy.register(POINT, (ICollectionDeclareDataService) param -> {
            Map<String, Object> data = new HashMap<>();
            data.put("sbbid", param.get("sbbid"));
            data.put("source", "erp");
            return data;
        });
        PluginProxy.register(POINT, (ICollectionDeclareDataService) param -> Collections.singletonMap("source", "wms"));

        Map<String, Object> data = TasteExpansionScenariosBusiness.executeDeclareCollectionDataExt(Collections.singletonMap("sbbid", 9L));

        assertEquals(9L, data.get("sbbid"));
        assertEquals("wms", data.get("source"));
        assertEquals(2, data.size());
    }

    @Test
    void failingPluginGivesAnEmptyResult() {
        PluginProxy.register(POINT, (ICollectionDeclareDataService) param -> {
            throw new IllegalStateException("plug-in down");
        });

        // The plug-in's exception does not escape; the call returns an empty map.
        assertEquals(Collections.emptyMap(), TasteExpansionScenariosBusiness.executeDeclareCollectionDataExt(Collections.emptyMap()));
    }
}
