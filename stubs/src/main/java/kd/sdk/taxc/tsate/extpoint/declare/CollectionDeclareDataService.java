// Stand-in for the SDK's default implementation of the declare-data collection extension point.
package kd.sdk.taxc.tsate.extpoint.declare;

import java.util.HashMap;
import java.util.Map;

public class CollectionDeclareDataService implements ICollectionDeclareDataService {

    /** Collects nothing by itself; plug-ins add their data. */
    @Override
    public Map<String, Object> collectionDeclareData(Map<String, Object> requestParam) {
        return new HashMap<>(4);
    }
}
