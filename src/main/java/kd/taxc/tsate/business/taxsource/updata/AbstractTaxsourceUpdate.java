/*
 * Base for tax-source update handlers. It holds the tax source records, the original bills they
 * update and the tax source type, all set by a caller, plus one map of entry rows to delete, keyed
 * by entity type. Subclass initBeforeUpdate hooks read the tax source list, so it must be set
 * before they run. The delete map lives as long as the handler and gathers rows from every update
 * call.
 */
package kd.taxc.tsate.business.taxsource.updata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;

public abstract  class AbstractTaxsourceUpdate implements ITaxsourceUpdate{
    private TaxSourceTypeEnum taxSourceTypeEnum;

    private List<DynamicObject> taxsourceDyns;

    private List<DynamicObject> originBillDyns;

    /**
     * Created once and never replaced. setDeleteEntrys only adds to it, so rows from earlier calls
     * stay in the map that getDeleteEntrys returns.
     */
    private Map<IDataEntityType,List<DynamicObject>> deleteEntrys = new HashMap<>(8);

    public List<DynamicObject> getTaxsourceDyns() {
        return taxsourceDyns;
    }

    public void setTaxsourceDyns(List<DynamicObject> taxsourceDyns) {
        this.taxsourceDyns = taxsourceDyns;
    }

    public List<DynamicObject> getOriginBillDyns() {
        return originBillDyns;
    }

    public void setOriginBillDyns(List<DynamicObject> originBillDyns) {
        this.originBillDyns = originBillDyns;
    }

    public TaxSourceTypeEnum getTaxSourceTypeEnum() {
        return taxSourceTypeEnum;
    }

    public void setTaxSourceTypeEnum(TaxSourceTypeEnum taxSourceTypeEnum) {
        this.taxSourceTypeEnum = taxSourceTypeEnum;
    }

    public abstract void initBeforeUpdate();

    public abstract void afterUpdate();

    @Override
    public Map<IDataEntityType,List<DynamicObject>> getDeleteEntrys(){
        return deleteEntrys;
    }

    /**
     * Merges into the existing map: the rows of an entity type already present are added to its list.
     */
    public void setDeleteEntrys(Map<IDataEntityType,List<DynamicObject>> deleteEntrys) {
        deleteEntrys.forEach((type, rows) -> this.deleteEntrys.computeIfAbsent(type, k -> new ArrayList<>()).addAll(rows));
    }

}
