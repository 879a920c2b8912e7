/*
 * Default handler. It merges one tax source record into its original bill through
 * TaxsourceBusiness.updateWithTaxsourceBill and passes the entry rows that call reports as removed
 * into the shared delete map. It then stamps creation fields on unsaved records and keeps every
 * result for later hooks. Both hooks are empty, so subclasses call super and add their own fields.
 */
package kd.taxc.tsate.business.taxsource.updata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.taxc.tsate.business.taxsource.TaxsourceBusiness;

public class DefaultTaxsourceUpdate extends AbstractTaxsourceUpdate {

    /**
     * Holds every record returned by updateTaxsourceOriginBill, in call order, and subclasses read
     * it in afterUpdate.
     */
    private List<DynamicObject> afterUpdateDyns = new ArrayList<>(10);

    public List<DynamicObject> getAfterUpdateDyns() {
        return afterUpdateDyns;
    }

    @Override
    public void initBeforeUpdate() {

    }

    @Override
    public void afterUpdate() {
        //默认不使用任何东西
    }

    @Override
    public DynamicObject updateTaxsourceOriginBill(DynamicObject taxsourceDyn,DynamicObject originBillDyn){
        List<DynamicObject> needDeleteEntryDyns = new ArrayList<>(10);
        DynamicObject afterUpdateDyn = TaxsourceBusiness.updateWithTaxsourceBill(taxsourceDyn,originBillDyn,needDeleteEntryDyns);
        Map<IDataEntityType,List<DynamicObject>> needDeleteEntryDynMap = new HashMap<>(10);
        // Groups rows by entity type: for example, three rows of two entry types become two keys,
        // with lists of one and two rows.
        for(DynamicObject entryDyn : needDeleteEntryDyns){
            IDataEntityType entityType = entryDyn.getDataEntityType();
            List<DynamicObject> deleteList  = needDeleteEntryDynMap.computeIfAbsent(entityType,k-> new ArrayList<>(10));
            deleteList.add(entryDyn);
        }
        setDeleteEntrys(needDeleteEntryDynMap);
        Long pkId = (Long) afterUpdateDyn.getPkValue();
        // A missing or zero primary key marks an unsaved record. Only such a record gets creator,
        // enable "0", and either datasource "sjxz" for tcret_pollution_basedata or datatype "2"
        // for any other entity.
        if (afterUpdateDyn.getPkValue() == null || 0L == pkId) {
            Long.parseLong(taxsourceDyn.getString("xzpc"));
            afterUpdateDyn.set("creator", RequestContext.get().getUserId());
            if("tcret_pollution_basedata".equals(afterUpdateDyn.getDataEntityType().getName())){
                afterUpdateDyn.set("datasource","sjxz");
            }else{
                afterUpdateDyn.set("datatype","2");
            }
            afterUpdateDyn.set("enable","0");
        }
        afterUpdateDyns.add(afterUpdateDyn);
        return afterUpdateDyn;
    }

}
