/*
 * Stores and reads rows of tsate_declare_register by nsrsbh and supplier, where the supplier's id
 * is matched against declarechannel and authorizationcode is returned singly or as a map keyed by
 * nsrsbh. It also creates and saves such rows, resolves qxynumber from the enabled
 * tsate_areainfo_setting row for a baseareanumber, and maps declare-config rows to taxpayer data
 * from bastax_taxorg. getQyId and hasCompanyInfo both delegate to getCompanyInfo, so its
 * null-supplier check reaches them too. All methods are static and share no state.
 */
package kd.taxc.tsate.business.company;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;

public class TsateCompanyInfoBusiness {
    private static final String ENTITY_NUMBER = "tsate_declare_register";
    private static final String FIELD_NUMBERS = "id,authorizationcode,declarechannel,channel,nsrsbh";

    /**
     * Returns "" rather than null when getCompanyInfo finds no row or the supplier is null.
     */
    public static String getQyId(String nsrsbh, SupplierEnum supplier) {
        DynamicObject companyInfo = getCompanyInfo(nsrsbh, supplier);
        if (companyInfo == null) {
            return "";
        }
        return companyInfo.getString("authorizationcode");
    }

    public static Map<String, String> getQyIdMap(List<String> nsrsbhs, SupplierEnum supplier) {
        QFilter companyInfoFilter = new QFilter("nsrsbh", "in", nsrsbhs).and(new QFilter("declarechannel", "=", supplier.getId()));
        DynamicObjectCollection companyInfos = QueryServiceHelper.query(ENTITY_NUMBER, FIELD_NUMBERS, new QFilter[]{companyInfoFilter});
        // Only nsrsbh values with a matching row become keys. If two rows share an nsrsbh, the
        // merge function keeps the first one the query returned. For example, rows (A, X) then (A,
        // Y) give {A=X}.
        return companyInfos.stream().collect(Collectors.toMap(item -> item.getString("nsrsbh"), item -> item.getString("authorizationcode"), (m, n) -> m));
    }

    /**
     * 企业信息是否存在
     * @param nsrsbh
     * @return
     */
    public static boolean hasCompanyInfo(String nsrsbh, SupplierEnum supplier) {
        // Returns false for a null supplier as well as when no row matches.
        return getCompanyInfo(nsrsbh, supplier) != null;
    }

    /**
     * 保存相关企业信息
     * @param companyInfo
     */
    public static void savaCompanyInfo(DynamicObject companyInfo) {
        SaveServiceHelper.save(new DynamicObject[]{companyInfo});
    }

    /**
     * 生成企业信息对象
     * @return
     */
    public static DynamicObject newCompanyInfo() {
        return BusinessDataServiceHelper.newDynamicObject(ENTITY_NUMBER);
    }

    /**
     * 获取企业相关信息
     * @param nsrsbh
     * @param supplier
     * @return
     */
    public static DynamicObject getCompanyInfo(String nsrsbh, SupplierEnum supplier) {
        // This check comes before supplier.getId(), so a null supplier yields null instead of a
        // NullPointerException.
        if(supplier == null) {
            return null;
        }
        QFilter companyInfoFilter = new QFilter("nsrsbh", "=", nsrsbh).and(new QFilter("declarechannel", "=", supplier.getId()));
        // Only the fields in FIELD_NUMBERS are loaded. Reading any other property of the result
        // will not give stored data.
        return BusinessDataServiceHelper.loadSingle(ENTITY_NUMBER, FIELD_NUMBERS, new QFilter[]{companyInfoFilter});
    }

    public static String getQxyAreaCode(String xzqh){
        DynamicObject areaInfo = getAreaInfo(xzqh);
        if (areaInfo == null) {
            // Returns "" when no enabled setting has this baseareanumber.
            return "";
        }
        return areaInfo.getString("qxynumber");
    }

    public static DynamicObject getAreaInfo(String xzqh){
        // Only settings whose enable field equals "1" are considered.
        QFilter companyInfoFilter = new QFilter("baseareanumber", "=", xzqh).and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadSingle("tsate_areainfo_setting", "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,qxynumber,baseareanumber", new QFilter[]{companyInfoFilter});
    }

    /**
     * Maps each declare-config id to {taxpayer, unifiedsocialcode} of the tax organisation for its
     * org.id. A config whose org has no bastax_taxorg row still gets an entry, {"",""}. For
     * example, configs 1→org 10 and 2→org 20 with only org 10 on file give {1=[name, code],
     * 2=["",""]}.
     */
    public static Map<Long, String[]> getNsrInfo(List<DynamicObject> tsateDeclareConfigDyns) {
        Map<Long, String[]> nsrInfo = new HashMap<>(8);
        // 委托关系配置与org对应关系
        Map<Long, Long> configWithOrgId = tsateDeclareConfigDyns.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("org.id")));
        // 查询税务组织信息
        QFilter qFilter = new QFilter("org", "in", configWithOrgId.values());
        // One query loads the tax orgs for all configs at once, and orgMaps then serves the
        // per-config lookups.
        DynamicObject[] taxorgDyns = BusinessDataServiceHelper.load("bastax_taxorg", "taxpayer, unifiedsocialcode, org", new QFilter[]{qFilter});
        // 保存org基础信息
        Map<Long, DynamicObject> orgMaps = Arrays.stream(taxorgDyns).collect(Collectors.toMap(item -> item.getLong("org.id"), item -> item));
        for (Map.Entry<Long, Long> entry : configWithOrgId.entrySet()) {
            Long declareConfigId = entry.getKey();
            Long orgId = entry.getValue();
            DynamicObject taxorgDyn = orgMaps.get(orgId);
            // A fresh array is made on each pass, so no two configs share one array.
            String[] nsrInfoArray = {"",""};
            if (taxorgDyn == null) {
                nsrInfo.put(declareConfigId, nsrInfoArray);
                continue;
            }
            String nsrmc = taxorgDyn.getString("taxpayer");
            String nsrsbh = taxorgDyn.getString("unifiedsocialcode");
            nsrInfoArray[0] = nsrmc;
            nsrInfoArray[1] = nsrsbh;
            nsrInfo.put(declareConfigId, nsrInfoArray);
        }
        return nsrInfo;
    }
}
