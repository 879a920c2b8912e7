/*
 * Maintains tsate_qxy_account rows, each identified by aggorgid, accountid and gryhm and holding
 * an entryentity of bindproduct codes with bindstatus "1" or "0". addAccountAndProduct loads or
 * creates a row, overwrites only the fields it is given, marks products bound through
 * modifyproductBinded and then saves or updates the row. modifyAccount and modifyProductUnbind
 * change only the object passed to them, so the caller must save it afterwards. getAccountId looks
 * up accountid by aggorgid and isspecial, and for special accounts also by declareconfigid.
 */
package kd.taxc.tsate.business.company;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 账号及关联产品维护
 */
public class TsateQxyAccountBusiness {

    /**
     * 新增 或 修改关联产品
     * @param aggorgId
     * @param gryhm
     * @param accountId
     * @param declareConfigId
     * @param isSpecial
     * @param binddedProductCodes
     */
    public static DynamicObject addAccountAndProduct(String aggorgId, String gryhm, String accountId,
                                                     String declareConfigId, Boolean isSpecial, List<String> binddedProductCodes){
        QFilter q = new QFilter("gryhm", QCP.equals, gryhm);
        q.and("aggorgid", QCP.equals, aggorgId);
        q.and("accountid", QCP.equals, accountId);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_qxy_account", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,"
                + "entryentity,aggorgid,accountid,entryentity.bindproduct,entryentity.bindstatus,gryhm,isspecial,declareconfigid", new QFilter[]{q});
        DynamicObject qxyAccountDyn = null;
        boolean newFlag = false;
        // With no match, a new row is created carrying aggorgid and accountid from the arguments.
        // The remaining fields are filled below.
        if(dyns.length == 0){
            qxyAccountDyn = BusinessDataServiceHelper.newDynamicObject("tsate_qxy_account");
            qxyAccountDyn.set("aggorgid", aggorgId);
            qxyAccountDyn.set("accountid", accountId);
            newFlag = true;
        }else{
            // If several rows match, only the first is used.
            qxyAccountDyn = dyns[0];
        }

        // A null or empty argument leaves the stored value untouched, so callers can pass null to
        // keep it. isSpecial true is stored as "1" and false as "0".
        if(gryhm != null)   qxyAccountDyn.set("gryhm",gryhm);
        if(StringUtils.isNotEmpty(declareConfigId))     qxyAccountDyn.set("declareconfigid", declareConfigId);
        if(isSpecial != null)       qxyAccountDyn.set("isspecial", isSpecial? "1" : "0");
        // A null or empty product list leaves the entries as they are. This method never unbinds
        // products.
        if(binddedProductCodes != null && binddedProductCodes.size() != 0)    modifyproductBinded(qxyAccountDyn, binddedProductCodes);

        // newFlag picks save for a row created here and update for one that was loaded.
        if(newFlag){
            SaveServiceHelper.save(new DynamicObject[]{qxyAccountDyn});
        }else{
            SaveServiceHelper.update(new DynamicObject[]{qxyAccountDyn});
        }
        return qxyAccountDyn;
    }


    /**
     * 修改账号
     * @param qxyAccountDyn
     * @param accountId
     */
    public static void modifyAccount(DynamicObject qxyAccountDyn, Long accountId){
        // Changes only the in-memory object, storing the Long as given. Nothing is persisted until
        // the caller saves.
        qxyAccountDyn.set("accountid", accountId);
    }

    /**
     * 将产品标记为已绑定，不存在的产品新增分录
     * @param qxyAccountDyn
     * @param productCodes 本次绑定的产品代码
     */
    public static void modifyproductBinded(DynamicObject qxyAccountDyn, List<String> productCodes){

        DynamicObjectCollection exsitEntrys = qxyAccountDyn.getDynamicObjectCollection("entryentity");
        // The existing codes are captured before any entry is added, so that removeAll below
        // strips only codes that were already present.
        List<String> exsitEntryCodes = exsitEntrys.stream().map(item -> item.getString("bindproduct")).collect(Collectors.toList());
        for(DynamicObject entry : exsitEntrys){
            String code = entry.getString("bindproduct");
            if(productCodes.contains(code)){
                entry.set("bindstatus", "1");
            }
        }
        // This changes the caller's list, which must therefore be modifiable. For example, with
        // entries A (status "0") and B, and codes [A, C], A becomes "1", B is unchanged, C is
        // appended as "1", and the caller's list ends as [C].
        productCodes.removeAll(exsitEntryCodes);
        for(String code : productCodes){
            DynamicObject entrydyn = exsitEntrys.addNew();
            entrydyn.set("bindproduct", code);
            entrydyn.set("bindstatus", "1");
        }

    }

    /**
     * 将产品标记为未绑定
     * @param qxyAccountDyn
     * @param productCodes 本次解绑的产品代码
     */
    public static void modifyProductUnbind(DynamicObject qxyAccountDyn, List<String> productCodes){

        // Only matching entries are set to "0". No entry is removed, and codes with no entry are
        // ignored.
        DynamicObjectCollection entrys = qxyAccountDyn.getDynamicObjectCollection("entryentity");
        for(DynamicObject entry : entrys){
            String code = entry.getString("bindproduct");
            if(productCodes.contains(code)){
                entry.set("bindstatus", "0");
            }
        }
    }


    /**
     * 获取账号id
     * @param declareConfigId
     * @param special  为true的情况下需要传入declare config id
     * @return
     */
    public static String getAccountId(String aggorgId, Long declareConfigId, boolean special){
        // An empty aggorgId returns null without running a query.
        if(StringUtils.isEmpty(aggorgId)){
            return null;
        }
        QFilter q = new QFilter("aggorgid", QCP.equals, aggorgId);
        q.and("isspecial", QCP.equals, special ? "1" : "0");
        if(special){
            // declareconfigid is compared as text, so 123L is matched as "123".
            q.and("declareconfigid", QCP.equals, declareConfigId + "");
        }
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_qxy_account", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime," +
                "entryentity,aggorgid,accountid,entryentity.bindproduct,entryentity.bindstatus,gryhm,isspecial,declareconfigid", new QFilter[]{q});
        // Returns the accountid of the first matching row, or null when none matches.
        if(dyns.length > 0){
            return dyns[0].getString("accountid");
        }
        return null;
    }

}
