/*
 * Stores and reads tsate_qxy_gsaccount rows identified by qyid, qxydq and, when given, bm.
 * saveInfo requires qyId and qxyAreaNumber and looks up an existing row through loadRecord. It
 * then inserts a new row or updates the found one, writing only non-empty arguments through
 * setPropIfNotEmpty. getDjxh and getAccountId each read one field from the same lookup.
 */
package kd.taxc.tsate.business.company;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class TsateQxyGsAccountBusiness {

    /**
     * 保存账号信息
     * @param qyId  企业id
     * @param qxyAreaNumber  地区编码
     * @param nsrsbh  纳税人识别号
     * @param taxmainOffic  主管税务所
     * @param djxh  登记序号
     * @param bm  部门
     * @param accountId  账号id
     */
    public static void saveInfo(String qyId, String qxyAreaNumber, String nsrsbh, String taxmainOffic, String djxh,
                                String bm, String accountId){
        // Throws KDBizException when either key is null or empty, with both values appended to the
        // message.
        if(StringUtils.isEmpty(qyId) || StringUtils.isEmpty(qxyAreaNumber)){
            throw new KDBizException("params is empty" + qyId + qxyAreaNumber);
        }
        // When bm is empty the lookup ignores bm, so an existing row with any bm for this qyid and
        // area is updated rather than a new row being inserted.
        DynamicObject record = loadRecord(qyId, qxyAreaNumber, bm);
        if(record == null){
            DynamicObject newDyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("tsate_qxy_gsaccount"));
            newDyn.set("qyid", qyId);
            // qxydq is set here because qxyAreaNumber is known to be non-empty. Other empty
            // arguments leave their fields unset.
            setPropIfNotEmpty(newDyn, nsrsbh, qxyAreaNumber, taxmainOffic, djxh, bm, accountId);
            SaveServiceHelper.save(new DynamicObject[]{newDyn});
        }else{
            setPropIfNotEmpty(record, nsrsbh, qxyAreaNumber, taxmainOffic, djxh, bm, accountId);
            SaveServiceHelper.update(new DynamicObject[]{record});
        }
    }

    /**
     * Returns null when no row matches.
     */
    public static String getDjxh(String qyId, String qxyAreaNumber, String bm){
        DynamicObject record = loadRecord(qyId, qxyAreaNumber, bm);
        if(record != null){
            return record.getString("djxh");
        }
        return null;
    }

    public static String getAccountId(String qyId, String qxyAreaNumber, String bm){
        DynamicObject record = loadRecord(qyId, qxyAreaNumber, bm);
        if(record != null){
            return record.getString("accountid");
        }
        return null;
    }

    public static DynamicObject loadRecord(String qyId, String qxyAreaNumber, String bm){
        QFilter q = new QFilter("qyid", QCP.equals, qyId);
        q.and("qxydq", QCP.equals, qxyAreaNumber);
        // An empty bm drops the bm condition entirely rather than matching rows with an empty bm.
        if(StringUtils.isNotEmpty(bm)){
            q.and("bm", QCP.equals, bm);
        }
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_qxy_gsaccount", "id,qyid,qxydq,maintaxoffice,djxh,bm,accountid,nsrsbh", new QFilter[]{q});
        // When several rows match, the first one returned is used.
        if(dyns.length > 0){
            return dyns[0];
        }
        return null;
    }

    /**
     * Empty or null arguments never clear stored values. For example, a djxh of "" keeps the row's
     * existing djxh.
     */
    private static void setPropIfNotEmpty(DynamicObject dyn, String nsrsbh, String qxyAreaNumber, String taxmainOffic, String djxh, String bm, String accountId){
        if(StringUtils.isNotEmpty(nsrsbh)){
            dyn.set("nsrsbh", nsrsbh);
        }
        if(StringUtils.isNotEmpty(qxyAreaNumber)){
            dyn.set("qxydq", qxyAreaNumber);
        }
        if(StringUtils.isNotEmpty(taxmainOffic)){
            dyn.set("maintaxoffice", taxmainOffic);
        }
        if(StringUtils.isNotEmpty(djxh)){
            dyn.set("djxh", djxh);
        }
        if(StringUtils.isNotEmpty(bm)){
            dyn.set("bm", bm);
        }
        if(StringUtils.isNotEmpty(accountId)){
            dyn.set("accountid", accountId);
        }
    }
}
