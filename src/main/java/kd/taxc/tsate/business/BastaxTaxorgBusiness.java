/*
 * Reads tax organizations (bastax_taxorg) by organization id. getByIds returns the raw rows, with
 * optional tax-payer and enable filters. queryTaxTypesEnableStatus folds several boolean switch
 * columns into one enabled flag per organization. Both methods are independent read-only queries
 * that share only the entity key.
 */
package kd.taxc.tsate.business;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务组织（bastax_taxorg），按组织id查询
 */
public class BastaxTaxorgBusiness {

    private static final String META_KEY = "bastax_taxorg";

    /**
     * @param orgIds 组织id
     * @param isTaxPayer 是否纳税主体，null不过滤
     * @param enable 是否可用，null不过滤
     * @return id（组织id）,istaxpayer,status,org.number,unifiedsocialcode
     */
    public static DynamicObjectCollection getByIds(Collection<Long> orgIds, Boolean isTaxPayer, Boolean enable) {
        QFilter filter = new QFilter("org", "in", orgIds);
        if (isTaxPayer != null) {
            filter.and("istaxpayer", "=", isTaxPayer);
        }
        if (enable != null) {
            // The enable column is stored as the text "1" or "0", so the Boolean is turned into
            // those characters rather than compared as a boolean.
            filter.and("enable", "=", enable ? "1" : "0");
        }
        // org.id is aliased as id, so callers read the organization id and not the tax
        // organization row id.
        return QueryServiceHelper.query(META_KEY, "org.id as id,istaxpayer,status,org.number,unifiedsocialcode", new QFilter[]{filter});
    }

    /**
     * 组织是否启用了这些税种（逗号分隔的税种开关字段，如 "fcs,cztdsys"），全部启用为true。
     * 查不到税务组织的组织不在结果中。
     */
    public static Map<Long, Boolean> queryTaxTypesEnableStatus(List<Long> orgIds, String taxTypes) {
        // Null ids are dropped before the in filter is built, and an empty id list returns an
        // empty map without querying.
        List<Long> ids = orgIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        Map<Long, Boolean> status = new HashMap<>(8);
        if (ids.isEmpty()) {
            return status;
        }
        // taxTypes is used twice: as written in the select list, and split here so each switch
        // field can be read by name. Its parts must therefore be field names of the entity.
        String[] types = taxTypes.split(",");
        DynamicObjectCollection dyns = QueryServiceHelper.query(META_KEY, "org," + taxTypes, new QFilter[]{new QFilter("org", "in", ids)});
        for (DynamicObject dyn : dyns) {
            boolean enable = true;
            for (String type : types) {
                // The flags are ANDed, for example fcs true and cztdsys false gives false. Once
                // enable is false, the short-circuit skips the remaining getBoolean calls.
                enable = enable && dyn.getBoolean(type.trim());
            }
            // If two rows carry the same organization, the later row overwrites the earlier one.
            status.put(dyn.getLong("org"), enable);
        }
        return status;
    }
}
