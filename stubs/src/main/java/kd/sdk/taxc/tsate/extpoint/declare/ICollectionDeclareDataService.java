// Stand-in for the SDK's extension point "taxc.tsate.business.directdeclare.collectiondata".
package kd.sdk.taxc.tsate.extpoint.declare;

import java.util.Map;

public interface ICollectionDeclareDataService {

    Map<String, Object> collectionDeclareData(Map<String, Object> requestParam);
}
