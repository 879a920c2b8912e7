/*
 * Looks up the tax main record (tctb_tax_main) by unified social code or organization ID, either
 * directly through QueryServiceHelper or through TaxcMainDataServiceHelper. getOrgInfo merges
 * organization data from BastaxTaxorgBusiness with the tax office on each organization's main
 * record, building one map per organization ID. The triple-agreement methods pick the agreement
 * text of one bank entry by a priority level. The last two methods turn collection-item references
 * into names read from tpo_zspm and tpo_tysbsf_bizdef_entry. All methods are static and share no
 * state.
 */
package kd.taxc.tsate.business;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tsate.common.util.servicehelperutils.ServiceHelperBaseUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TctbTaxMainBusiness {

    /**
     * 根据 纳税识别号集合查询 主档实体
     *
     * @param nsrsbhList 纳税识别号集合
     * @return 主档实体
     */
    public static DynamicObjectCollection getByNsrsbh(List<String> nsrsbhList) {
        // Returned rows carry only the three selected columns, one row per matching main record.
        QFilter qFilter = new QFilter("taxorg.unifiedsocialcode", QCP.in, nsrsbhList);
        return QueryServiceHelper.query(
                "tctb_tax_main",
                "taxorg.unifiedsocialcode,taxoffice.id,taxoffice.longnumber",
                new QFilter[]{qFilter});
    }

    /**
     * 根据组织ID集合查询
     * @param orgIds 组织ID集合
     * @return 主档实体
     */
    public static List<DynamicObject> getByOrgId(List<Long> orgIds) {
        // The TaxResult's data is returned directly, without the checkTaxResultAndThrowEx call
        // that getByNsrshb makes.
        return TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgIds).getData();
    }

    /**
     * 根据纳税识别号查询对象
     * @param nsrshb 纳税识别号
     * @return 主档实体
     */
    public static DynamicObject getByNsrshb(String nsrshb){
        // A null or blank code returns null before any service call is made.
        if (StringUtils.isBlank(nsrshb)) {
            return null;
        }
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByUnifiedsocialCode(nsrshb);
        ServiceHelperBaseUtils.checkTaxResultAndThrowEx(result);
        return result.getData();
    }

    /**
     * 根据组织ID查询主档
     * @param orgId 组织ID
     * @return 主档实体
     */
    public static DynamicObject getByOrgId(Long orgId) {
        List<DynamicObject> list = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(Collections.singletonList(orgId)).getData();
        // When several records come back only the first is used; an empty or null list gives null.
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * 根据组织ID集合查询 tctb_tax_main 实体数据
     * @param orgIds ids
     * @param isTaxPayer 是否一般纳税人
     * @param enable 是否启用
     * @return 组织及从档信息map
     */
    public static Map<Long, Map<String, Object>> getOrgInfo(Collection<Long> orgIds, Boolean isTaxPayer, Boolean enable) {
        // Keys from the first query are istaxpayer, id, status, number and nsrsbh; the second
        // query adds taxofficeid, taxofficenumber and taxofficename.
        Map<Long, Map<String, Object>> orgMaps = new HashMap<>(8);
        DynamicObjectCollection dyns = BastaxTaxorgBusiness.getByIds(orgIds, isTaxPayer, enable);
        for (DynamicObject dyn : dyns) {
            Long orgid = dyn.getLong("id");
            Map<String, Object> orgMap = orgMaps.computeIfAbsent(orgid, key -> new HashMap<>(8));
            orgMap.put("istaxpayer", dyn.getBoolean("istaxpayer"));
            orgMap.put("id", orgid);
            orgMap.put("status", dyn.getString("status"));
            orgMap.put("number", dyn.getString("org.number"));
            orgMap.put("nsrsbh", dyn.getString("unifiedsocialcode"));
        }
        // The filter uses the IDs the first query actually returned, not the input orgIds, so
        // organizations dropped by the isTaxPayer or enable conditions get no tax office entries.
        QFilter qFilter = new QFilter("orgid.id", QCP.in, orgMaps.keySet());
        StringBuilder filds = new StringBuilder();
        filds.append("orgid.id,taxoffice.id,taxoffice.name,taxoffice.number,taxoffice.longnumber");
        DynamicObjectCollection collections = QueryServiceHelper.query("tctb_tax_main",
                filds.toString(), new QFilter[]{qFilter});
        for (DynamicObject dyn : collections) {
            Long orgId = dyn.getLong("orgid.id");
            // The filter limits rows to keys already in the map, so this finds the existing map.
            // If an organization has several main rows, the last row's tax office wins.
            Map<String, Object> orgMap = orgMaps.computeIfAbsent(orgId, key -> new HashMap<>(8));
            orgMap.put("taxofficeid", dyn.getLong("taxoffice.id"));
            orgMap.put("taxofficenumber", dyn.getString("taxoffice.number"));
            orgMap.put("taxofficename", dyn.getString("taxoffice.name"));
        }
        return orgMaps;
    }

    //三方协议字段
    /**
     * 三方协议字段
     *
     * @param orgId 组织id
     * @return 三方协议
     */
    public static String getTripleAggrementInfo(Long orgId) {
        // Both extra arguments are null, so the level becomes 3, and with no institution ID no
        // entry can match by institution. The result is then the last enabled entry without an
        // institution, else the last enabled entry of any kind.
        return getTripleAggrementInfo(orgId, null, null);
    }

    //priorityLevel  1 仅匹配该组织该机构
    //2 含未指定机构的账户
    //3 含任意启用的账户

    /**
     * @param orgId         组织id
     * @param taxorgganId   银行机构id
     * @param priorityLevel 优先级
     * @return 三方协议
     */
    public static String getTripleAggrementInfo(Long orgId, Long taxorgganId, Integer priorityLevel) {
        // A null or out-of-range level falls back to 3, the most permissive level.
        if (priorityLevel == null || priorityLevel < 1 || priorityLevel > 3) {
            priorityLevel = 3;
        }
        TaxResult<DynamicObject> r = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        DynamicObject d = r.getData();
        if (null != d) {
            DynamicObjectCollection bankList = d.getDynamicObjectCollection("entryentity");
            // Three candidates are tracked over the loop: the last enabled entry of any kind, the
            // last enabled entry whose institution equals taxorgganId, and the last enabled entry
            // with no institution (null or 0). A later entry overwrites an earlier one.
            String tripleaggrement = null;
            String orgganMatchTripleaggrement = null;
            String emptyOrgganTripleaggrement = null;
            for (DynamicObject bank : bankList) {
                boolean enable = bank.getBoolean("taxacct");
                if (!enable) {
                    continue;
                }
                tripleaggrement = bank.getString("tripleaggrement");
                Long bankOrgganId = bank.getLong("bankorggan.id");
                if (bankOrgganId != null && bankOrgganId != 0L) {
                    if (bankOrgganId.equals(taxorgganId)) {
                        orgganMatchTripleaggrement = tripleaggrement;
                    }
                } else {
                    emptyOrgganTripleaggrement = tripleaggrement;
                }
            }
            // Example: entries A (institution 5), B (none) and C (institution 7) are all enabled
            // and taxorgganId is 9. Nothing matches, so level 1 returns null, level 2 returns B
            // and level 3 returns C. With taxorgganId 5, every level returns A.
            if (orgganMatchTripleaggrement != null) {
                return orgganMatchTripleaggrement;
            } else if (emptyOrgganTripleaggrement != null && priorityLevel >= 2) {
                return emptyOrgganTripleaggrement;
            } else if (tripleaggrement != null && priorityLevel >= 3) {
                return tripleaggrement;
            } else {
                return null;
            }
        }
        // Also reached when the organization has no main record.
        return null;
    }

    /**
     * 根据纳税人识别号查主档中对应的期间
     *
     * @param nsrsbhList 纳税识别号集合
     * @return 纳税期间与品目名称的映射
     */
    public static Map<String, Set<String>> getByCategory(List<String> nsrsbhList) {
        QFilter qFilter = new QFilter("taxorg.unifiedsocialcode", QCP.in, nsrsbhList);
        Map<String, Set<String>> map = new HashMap<>(16);
        DynamicObjectCollection collections = QueryServiceHelper.query(
                "tctb_tax_main",
                "qtsfentity.collectrate,qtsfentity.taxperiod,qtsfentity.effectivestart,qtsfentity.effectiveend",
                new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(collections)) {
            return map;
        }
        // These five period codes are compared with qtsfentity.taxperiod. Replacing their null
        // placeholders while iterating keySet only updates existing keys, which is not a
        // structural change to the HashMap.
        map.put("month", null);
        map.put("season", null);
        map.put("halfyear", null);
        map.put("year", null);
        map.put("count", null);
        for (String taxperiod : map.keySet()) {
            Set<String> typeSet = new HashSet<>(16);
            // Every period rescans all rows and queries tpo_zspm once per row, so there are five
            // queries per row. Rows whose item is not found or whose period differs are skipped,
            // and the set merges duplicate names.
            for (DynamicObject qtsfentity : collections) {
                //对徴收品目进行翻译
                QFilter filter = new QFilter("id", QCP.equals, qtsfentity.getLong("qtsfentity.collectrate"));
                DynamicObject zspm = QueryServiceHelper.queryOne("tpo_zspm", "id,number,name", new QFilter[]{filter});
                //按纳税期间筛选品目名称
                if ((zspm != null) && (qtsfentity.getString("qtsfentity.taxperiod").equals(taxperiod))) {
                    String zspmname = zspm.getString("name");
                    typeSet.add(zspmname);
                }
            }
            map.put(taxperiod, typeSet);
        }
        return map;
    }

    /**
     * 获取主档文化事业建设费信息
     *
     * @param nsrsbhList 纳税识别号集合
     * @return 文化事业建设费与子目名称的映射
     */
    public static Map<String, Set<String>> getByCollectitem(List<String> nsrsbhList) {
        QFilter qFilter = new QFilter("taxorg.unifiedsocialcode", QCP.in, nsrsbhList);
        Map<String, Set<String>> map = new HashMap<>(16);
        DynamicObjectCollection collections = QueryServiceHelper.query(
                "tctb_tax_main",
                "qtsfentity.collectrate,qtsfentity.collectitem",
                new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(collections)) {
            return map;
        }

        // One set collects subitem names from all rows of all taxpayers.
        Set<String> typeSet = new HashSet<>(16);
        for (DynamicObject qtsfentity : collections) {
            // A collectrate of 0 means the row has no item reference, so it is skipped before any
            // lookup.
            if (qtsfentity.getLong("qtsfentity.collectrate") == 0) {
                continue;
            }
            QFilter filter = new QFilter("id", QCP.equals, qtsfentity.getLong("qtsfentity.collectrate"));
            DynamicObject zspm = QueryServiceHelper.queryOne("tpo_zspm", "id,number,name", new QFilter[]{filter});
            //品目名称为文化事业建设费，找到对应的子目
            String zspmname = zspm.getString("name");
            // Only items named exactly 文化事业建设费 contribute. Their collectitem is looked up in
            // tpo_tysbsf_bizdef_entry, and its projectname is added when the entry is found.
            if (zspmname.equals("文化事业建设费")) {
                QFilter filter1 = new QFilter("id", QCP.equals, qtsfentity.getLong("qtsfentity.collectitem"));
                DynamicObject zspmzx = QueryServiceHelper.queryOne("tpo_tysbsf_bizdef_entry", "id,projectname", new QFilter[]{filter1});
                if (zspmzx != null) {
                    String zspmzxname = zspmzx.getString("projectname");
                    typeSet.add(zspmzxname);
                }
            }
        }
        // Whenever rows exist this single key is present, even with an empty set.
        map.put("文化事业建设费", typeSet);
        return map;
    }

}
