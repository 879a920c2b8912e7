/*
 * Holds the default text, resource id and system type for one multilingual string.
 */
package kd.taxc.tsate.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言文本：构造时只保存文本、资源id和工程，取值时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceId;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // Resolved on every call rather than at construction, so the text follows the language in
        // effect when it is read.
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
