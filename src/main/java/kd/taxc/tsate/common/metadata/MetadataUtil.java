/*
 * Builds comma-separated query field lists from cached entity metadata and strips entity prefixes
 * from field identifiers.
 */
package kd.taxc.tsate.common.metadata;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体元数据工具
 */
public class MetadataUtil {

    /**
     * 实体表头的全部字段（含 id，不含分录和多选基础资料这类集合字段），逗号分隔，可直接作为查询字段
     */
    public static String getAllFieldString(String entityNumber) {
        // The insertion-ordered set keeps id first and silently drops a second id if the metadata
        // also reports one.
        Set<String> fields = new LinkedHashSet<>(32);
        fields.add("id");
        for (Map.Entry<String, IDataEntityProperty> field : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().entrySet()) {
            // Keys that contain a dot and collection-typed properties are both skipped, so only
            // the header's own scalar fields remain in the list.
            if (!field.getKey().contains(".") && !DynamicObjectCollection.class.equals(field.getValue().getPropertyType())) {
                fields.add(field.getKey());
            }
        }
        return String.join(",", fields);
    }

    /**
     * 去掉实体前缀的字段标识，如 "checklist.skssqq" 得 "skssqq"
     */
    public static String slipNumber(String number) {
        if (number == null) {
            return null;
        }
        // With no dot, lastIndexOf gives -1 and the whole string is returned; a trailing dot
        // yields an empty string.
        return number.substring(number.lastIndexOf('.') + 1);
    }
}
