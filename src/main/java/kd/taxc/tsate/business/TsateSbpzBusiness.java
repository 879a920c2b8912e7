/*
 * Finds declaration voucher records (tsate_sbpz_admin) and manages which declaration forms (the
 * "sbb" base-data entry rows) are attached to a voucher. getRecord turns optional criteria into
 * one ORM filter. The two zdSbb overloads attach forms: the object overload splits the forms by
 * mode and calls the id overload once per mode, and that overload reloads the voucher, saves it
 * and writes an operation log. unzdSbb detaches every form from one voucher through the ORM,
 * releaseZdSbb removes links for given forms from all vouchers with plain SQL, and
 * queryPzIdBySbbid goes from form ids back to voucher ids.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.sbpz.SbpzZdConfigHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.LogUtil;

import org.apache.commons.collections.CollectionUtils;

public class TsateSbpzBusiness {

    /**
     * All conditions are ANDed onto the org filter, and each optional one is added only when its
     * argument is given: null dates or datasource and null or empty collections add nothing. The
     * period bounds are passed through DateUtils.getDayFirst and getDayLast rather than used as
     * given.
     */
    public static DynamicObjectCollection getRecord(Long orgId, Date skssqq, Date skssqz, String  datasource, Collection<String> pzTypeNameList,Collection<String> declaretypeList,Collection<Long> taxtypeidList) {
        QFilter filter = new QFilter("org", "=", orgId);
        if (skssqq != null) {
            filter.and("skssqq", ">=", DateUtils.getDayFirst(skssqq));
        }
        if (skssqz != null) {
            filter.and("skssqz", "<=", DateUtils.getDayLast(skssqz));
        }
        if (CollectionUtils.isNotEmpty(pzTypeNameList)) {
            filter.and("name", "in", pzTypeNameList);
        }

        QFilter declaretypeFilter = null;
        if (CollectionUtils.isNotEmpty(declaretypeList)) {

            // A null in declaretypeList stands for "declare type not set", which matches a null
            // column or a single space. For example, ["A", null] gives declaretype in {"A"} OR is
            // null OR = " ", while [null] alone gives only the "not set" part.
            Set<String> decareTypes = declaretypeList.stream().filter(item -> item != null).collect(Collectors.toSet());
            if (decareTypes.size() > 0) {
                declaretypeFilter = new QFilter("declaretype", "in", decareTypes);
                // The null check runs on the original list because the set built above has already
                // dropped nulls.
                if (declaretypeList.contains(null)) {
                    declaretypeFilter.or(new QFilter("declaretype", "is null", null).or("declaretype", "=", " "));
                }
            } else {
                declaretypeFilter = new QFilter("declaretype", "is null", null).or("declaretype", "=", " ");
            }

        }
        if(declaretypeFilter!=null) {
            filter.and(declaretypeFilter);
        }

        QFilter taxtypeFilter = null;
        if (CollectionUtils.isNotEmpty(taxtypeidList)) {

            // Same scheme as declare type, except that an unset tax type matches a null column or
            // 0.
            Set<Long> taxTypes = taxtypeidList.stream().filter(item -> item != null).collect(Collectors.toSet());
            if (taxTypes.size() > 0) {
                taxtypeFilter = new QFilter("taxtype", "in", taxTypes);
                if (taxtypeidList.contains(null)) {
                    taxtypeFilter.or(new QFilter("taxtype", "is null", null).or("taxtype", "=", 0L));
                }
            } else {
                taxtypeFilter = new QFilter("taxtype", "is null", null).or("taxtype", "=", 0L);
            }
        }
        if(taxtypeFilter!=null) {
            filter.and(taxtypeFilter);
        }

        if (datasource != null){
            filter.and("datasource", "=", datasource);
        }

        // Every field of the entity is returned, as plain query rows rather than loaded bills.
        return QueryServiceHelper.query("tsate_sbpz_admin", MetadataUtil.getAllFieldString("tsate_sbpz_admin"), new QFilter[]{filter});
    }



    /**
     * Each form's mode is decided by SbpzZdConfigHelper.zdSbbZjMode against this voucher. The
     * forms in zj mode are then attached in one call and the rest in a second call. Empty groups
     * are skipped, so the voucher may be reloaded and saved twice.
     */
    public static void zdSbb(DynamicObject pzDyn, List<DynamicObject> sbbDyns){
        List<Long> zjSbb = new ArrayList(10);
        List<Long> nozjSbb = new ArrayList(10);
        for(DynamicObject sbbDyn : sbbDyns){
            boolean zjmode = SbpzZdConfigHelper.zdSbbZjMode(pzDyn, sbbDyn);
            if(zjmode){
                zjSbb.add(sbbDyn.getLong("id"));
            }else{
                nozjSbb.add(sbbDyn.getLong("id"));
            }
        }
        if(zjSbb.size() > 0){
            zdSbb(pzDyn.getLong("id"), zjSbb, true);
        }
        if(nozjSbb.size() > 0) {
            zdSbb(pzDyn.getLong("id"), nozjSbb, false);
        }
    }

    /**
     * 指定申报表
     * @param pzId
     * @param sbbids
     * @param zjMode
     */
    public static void zdSbb(Long pzId, List sbbids, boolean zjMode ){
        // Returning early on an empty list avoids loading and saving the voucher and logging an
        // empty assignment.
        if(sbbids.size() == 0){
            return;
        }
        DynamicObject pzDyn = BusinessDataServiceHelper.loadSingle(pzId, "tsate_sbpz_admin");
        String pztype = pzDyn.getString("pztype");
        DynamicObjectCollection sbbEntrys = pzDyn.getDynamicObjectCollection("sbb");

        //逐笔模式不用覆盖申报属期的凭证
        if(!zjMode){
            //不是逐笔模式，会覆盖已有指定申报表的凭证
            QFilter deleteQ = new QFilter("sbb.fbasedataid","in",sbbids);
            // 凭证类型筛选
            deleteQ.and("pztype","=",pztype);
           DynamicObject[] sbpzCoverDyns = BusinessDataServiceHelper.load("tsate_sbpz_admin", "id,sbb", new QFilter[]{deleteQ});
            List<DynamicObject> deleteSbbBasedataDyns = new ArrayList<DynamicObject>(10);
            for(DynamicObject sbpzCoverDyn : sbpzCoverDyns){
                Long dynSbpzId = sbpzCoverDyn.getLong("id");
                if(dynSbpzId.longValue() == pzId.longValue()){
                    continue;
                }
                DynamicObjectCollection sbbbasedataDyns = sbpzCoverDyn.getDynamicObjectCollection("sbb");
                for(DynamicObject sbbbasedataDyn : sbbbasedataDyns){
                    Long sbbid = sbbbasedataDyn.getLong("fbasedataid.id");
                    // Only rows for the requested forms are collected. Other forms on the same
                    // competing voucher stay attached.
                    if(sbbids.contains(sbbid)){
                        deleteSbbBasedataDyns.add(sbbbasedataDyn);
                    }
                }
            }

            List<Object> deleteBasedataPks = deleteSbbBasedataDyns.stream().map(item -> item.getPkValue()).collect(Collectors.toList());
            if(deleteBasedataPks.size() > 0){
                // The entry type of this voucher's collection describes the rows of the other
                // vouchers too, because they are all tsate_sbpz_admin bills. Their rows are
                // deleted directly, without loading and saving those vouchers.
                DeleteServiceHelper.delete(sbbEntrys.getDynamicObjectType(), deleteBasedataPks.toArray());
            }
        }

        DynamicObject[] sbbDyns = BusinessDataServiceHelper.load(sbbids.toArray(), MetadataServiceHelper.getDataEntityType("tpo_declare_base"));
        // The ids already attached are collected first, so a form already on the voucher is not
        // added a second time.
        List<Long> existSbbIds= sbbEntrys.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
        // The log lists the bill numbers of every requested form, including ones that were already
        // attached.
        List<String> sbbNos = Arrays.stream(sbbDyns).map(item -> item.getString("billno")).collect(Collectors.toList());
        for(DynamicObject sbb : sbbDyns){
            if(!existSbbIds.contains(sbb.getLong("id"))){
                DynamicObject sbbnew = sbbEntrys.addNew();
                sbbnew.set("fbasedataid", sbb);
            }
        }
        // New rows are stored only by this save. The deletions above have already been applied by
        // then.
        SaveServiceHelper.save(new DynamicObject[]{pzDyn});

        String pzNo = pzDyn.getString("billno");

        LogUtil.insertOperateLog("tsate_sbpz_admin",pzNo,
                ResManager.loadKDString("指定","TsateSbpzBusiness_0",
                        "taxc-tsate-business"),pzNo+
                        ResManager.loadKDString("指定成功:","TsateSbpzBusiness_1",
                                "taxc-tsate-business")+ String.join(",", sbbNos));
    }

    /**
     * Every form row of the voucher is deleted in one call. The bill numbers are read before the
     * delete so they can go into the log. A voucher with no rows is left alone and no log is
     * written.
     */
    public static void unzdSbb(Long pzId) {
        DynamicObject pzDyn = BusinessDataServiceHelper.loadSingle(pzId, "tsate_sbpz_admin");
        DynamicObjectCollection sbbEntrys = pzDyn.getDynamicObjectCollection("sbb");
        if(sbbEntrys.size() > 0 ) {
            List<Object> pkList = sbbEntrys.stream().map(item -> item.getPkValue()).collect(Collectors.toList());
            List<String> sbbNos = sbbEntrys.stream().map(item -> item.getString("fbasedataid.billno")).collect(Collectors.toList());
            DeleteServiceHelper.delete(sbbEntrys.getDynamicObjectType(), pkList.toArray());

            String pzNo = pzDyn.getString("billno");
            LogUtil.insertOperateLog("tsate_sbpz_admin",pzNo,
                    ResManager.loadKDString("取消指定","TsateSbpzBusiness_2",
                            "taxc-tsate-business"),pzNo+
                            ResManager.loadKDString("取消成功:","TsateSbpzBusiness_3",
                                    "taxc-tsate-business")+ String.join(",", sbbNos));
        }
    }


    /**
     * Removes the links for the given forms from every voucher with one SQL delete on the taxc
     * route, bypassing the ORM and writing no operation log. A null or empty list returns before
     * any SQL is built.
     */
    public static void releaseZdSbb(List<Long> sbbid){
        if(sbbid == null || sbbid.size() == 0){
            return;
        }
        SqlBuilder sqlB = new SqlBuilder();
        sqlB.append("delete from t_tsate_sbpz_sbb where ");
        sqlB.appendIn("fbasedataid", sbbid.toArray());
        DB.execute(new DBRoute("taxc"), sqlB);
    }


    public static List<Long> queryPzIdBySbbid(List<Long> sbbIds){
        // Without a voucher type, vouchers of any type match.
        return queryPzIdBySbbid(sbbIds, null);
    }
    public static List<Long> queryPzIdBySbbid(List<Long> sbbIds, String pztype){
        QFilter q = new QFilter("sbb.fbasedataid.id", "in", sbbIds);
        // An empty or null pztype leaves the type unfiltered.
        if(StringUtils.isNotEmpty(pztype)){
            q.and("pztype", "=", pztype);
        }
        DynamicObjectCollection dyns = QueryServiceHelper.query("tsate_sbpz_admin", "id", new QFilter[]{q});
        return dyns.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
    }

}
