/*
 * Looks up tax item records (tpo_zspm) and tax category records (bd_taxcategory) by name,
 * optionally limited to enabled records that are valid over a date window, and reads the item
 * codes recorded against declaration forms. Every method is static and keeps no state, and each
 * one issues a single query through the platform query helpers. The exception is
 * getZspmCheckTaxtype, which only picks one id from rows a caller already fetched, such as the
 * rows from getZspmByNames that carry taxtype.id.
 */
package kd.taxc.tsate.business;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 征收品目表和征收项目表
 */
public class TsateZspmAndZsxmBusiness {
    public final static String TAX_TYPE ="taxtype";
    public final static String NAME ="name";
    public final static String ID ="id";
    public final static String META_NUMBER="tpo_zspm";
    private static final String SBB_ID = "sbbid";

    /**
     * 根据名称获取征收品目
     * @param names
     * @return
     */
    public static DynamicObjectCollection getZspmByNames(List<String> names){
        // The selected taxtype.id column is what getZspmCheckTaxtype reads when several items
        // share a name.
        QFilter filter = new QFilter(NAME,"in",names);
        return QueryServiceHelper.query(META_NUMBER, "id,number,name,taxtype.id", new QFilter[]{filter});
    }

    /**
     * 获取所有征收品目
     * @return
     */
    public static DynamicObject[] getAllZspm(){
        // Loads full entities with every field of the item form and no filter, so the whole table
        // is read.
        return BusinessDataServiceHelper.load(META_NUMBER, MetadataUtil.getAllFieldString("tpo_zspm"), null);
    }

    /**
     * 根据名称获取征收项目
     * @param name
     * @return
     */
    public static DynamicObject getZsxmByName(String name){
        QFilter filter = new QFilter(NAME,"=",name);
        return QueryServiceHelper.queryOne("bd_taxcategory", "id,number,name", new QFilter[]{filter});
    }

    /**
     * 根据名称获取征收项目
     * @param names
     * @return
     */
    public static DynamicObjectCollection getZsxmByNames(List<String> names){
        QFilter filter = new QFilter(NAME,"in",names);
        return QueryServiceHelper.query("bd_taxcategory", "id,number,name", new QFilter[]{filter});
    }

    /**
     * 根据税种校验征收品目
     * @param zspms
     * @param taxtype
     * @return
     */
    public static Long getZspmCheckTaxtype(List<DynamicObject> zspms,Long taxtype){
        Long zspmId=null;
        // Selection rule: an empty or null list gives null, and a single record gives its id
        // whatever its tax type. With several records the result is the first whose taxtype.id
        // equals taxtype, falling back to the first record when none match or taxtype is null.
        // Example: records with tax types 7, 5, 5 and taxtype 5 return the second record's id.
        if(CollectionUtils.isEmpty(zspms)){
            return null;
        }else if(zspms.size()==1){
            return zspms.get(0).getLong(ID);
        }else {
            if(taxtype!=null){
                for (DynamicObject zspm:zspms){
                    if(taxtype.equals(zspm.getLong("taxtype.id"))){
                        zspmId=zspm.getLong(ID);
                        break;
                    }
                }

                if(zspmId==null){
                    zspmId=zspms.get(0).getLong(ID);
                }

                return zspmId;
            }else {
                return zspms.get(0).getLong(ID);
            }
        }

    }

    /**
     * 查询申报表征收品目税种
     * @param ids
     * @return
     */
    public static Map<String,Set<String>> queryZspmsSbbTaxType(List<String> ids){
        // Ids arrive as strings but sbbid is filtered as Long, so each id must be numeric or
        // Long.valueOf throws.
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids.stream().map((id) -> Long.valueOf(id)).collect(Collectors.toList()));
        Map<String,Set<String>> map = new HashMap<>(16);
        DynamicObjectCollection tcretZspmsZbs = QueryServiceHelper.query("totf_sjfzsf_dtb", "sbbid,zspm",
                new QFilter[]{sbbidFilter});

        // When no rows come back, the map stays empty and has no key even for the requested ids.
        if(CollectionUtils.isEmpty(tcretZspmsZbs)) {
            return map;
        }

        // Otherwise every requested id gets a key, possibly with an empty set. Rows are matched on
        // the string form of sbbid, and null item codes are dropped. Example: ids 1 and 2 with
        // rows (1,A), (1,B), (1,A) give 1 -> {A,B} and 2 -> {}.
        for (String id : ids) {
            Set<String> typeSet = new HashSet<>(16);
            for (DynamicObject zspmsZb : tcretZspmsZbs) {
                String sbbid = zspmsZb.getString(SBB_ID);
                String zspmtype = zspmsZb.getString("zspm");
                if (!id.equals(sbbid) || zspmtype == null) {
                    continue;
                }
                typeSet.add(zspmtype);
            }
            map.put(id, typeSet);
        }
        return map;
    }


    /**
     * 根据名称获取征收品目(抓取规则)
     * @param names
     * @return
     */
    public static DynamicObjectCollection getZspmByDateAndNames(List<String> names,Date startDate,Date endDate) {
        QFilter filter = new QFilter(NAME, "in", names);
        filter.and(new QFilter("enable", "=", "1"));
        // Besides the name and enabled checks, a record must start no later than startDate and end
        // no earlier than endDate; a null end time is also accepted.
        filter.and(new QFilter("starttime", "<=", startDate).and(new QFilter("endtime", ">=", endDate).or(new QFilter("endtime", "is null", null))));
        return QueryServiceHelper.query(META_NUMBER, "id,number,name,taxtype.id", new QFilter[]{filter});
    }

    public static DynamicObjectCollection getZsxmByDateAndNames(List<String> names,Date startDate,Date endDate){
        QFilter filter = new QFilter(NAME, "in", names);
        filter.and(new QFilter("enable", "=", "1"));
        // Restricts categories to fixed taxation system and tax area numbers and requires the
        // active period to cover the whole window. Unlike the item lookup, there is no separate
        // allowance for an empty expiry date.
        filter.and(new QFilter("taxationsysid.number", "=", "001"));
        filter.and(new QFilter("taxarea.fbasedataid.number", "=", "CHN"));
        filter.and(new QFilter("activedate", "<=", startDate));
        filter.and(new QFilter("expdate", ">=", endDate));

        return QueryServiceHelper.query("bd_taxcategory", "id,number,name", new QFilter[]{filter});
    }

}
