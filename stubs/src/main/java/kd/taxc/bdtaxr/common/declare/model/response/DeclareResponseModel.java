// Stand-in for the sister app's declaration response model: the declaration's data, read like the
// declaration main row it was made from.
package kd.taxc.bdtaxr.common.declare.model.response;

import kd.bos.dataentity.entity.DynamicObject;

public class DeclareResponseModel extends DynamicObject {

    public DeclareResponseModel(DynamicObject declare) {
        super(declare.getDataEntityType());
        for (String name : declare.getPropertyNames()) {
            set(name, declare.get(name));
        }
    }
}
