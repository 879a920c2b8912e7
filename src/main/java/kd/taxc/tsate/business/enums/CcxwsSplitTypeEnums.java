/*
 * Lists the property and behavior tax types that are split into a group. Each constant carries a
 * localized comma-separated list of tax type names.
 */
package kd.taxc.tsate.business.enums;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.taxc.tsate.common.constant.MultiLangEnumBridge;

/**
 * 财产行为税中需要按组拆分处理的税种
 */
public enum CcxwsSplitTypeEnums {
    CZFZTDS(new MultiLangEnumBridge("房产税,城镇土地使用税", "CcxwsSplitTypeEnums_0", "taxc-tsate-business"));

    private final MultiLangEnumBridge taxTypes;

    CcxwsSplitTypeEnums(MultiLangEnumBridge taxTypes) {
        this.taxTypes = taxTypes;
    }

    public Collection<String> getTaxTypes() {
        Set<String> typeSet = new HashSet<>(4);
        // The localized text is loaded and split on every call, and a new set is returned. Callers
        // can change the result without affecting the enum, and duplicate names collapse.
        Collections.addAll(typeSet, taxTypes.loadKDString().split(","));
        return typeSet;
    }
}
