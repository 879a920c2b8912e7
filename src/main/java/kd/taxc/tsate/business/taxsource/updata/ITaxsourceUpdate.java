/*
 * Contract for per-type tax-source upgrades: rebuild one original bill from its tax-source record,
 * and report the entry rows to delete, grouped by entity type.
 */
package kd.taxc.tsate.business.taxsource.updata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public interface ITaxsourceUpdate {
	/**
	 * 更新单据
	 * @param taxsourceDyn 更新后的税源台账实体
	 * @param originBillDyn 更新后的单据实体
	 */
    public  DynamicObject updateTaxsourceOriginBill(DynamicObject taxsourceDyn,DynamicObject originBillDyn);
	/**
	 * 获取待删除的从表数据
	 */
    public  Map<IDataEntityType, List<DynamicObject>> getDeleteEntrys();
}
