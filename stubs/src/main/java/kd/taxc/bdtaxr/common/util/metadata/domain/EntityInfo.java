// Stand-in for the sister app's entity description: the entity number and its header fields.
package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.util.ArrayList;
import java.util.List;

public class EntityInfo {

    private String entityId;
    private List<EntityField> fieldList = new ArrayList<>();

    public EntityInfo(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<EntityField> getFieldList() {
        return fieldList;
    }
}
