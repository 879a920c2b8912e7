/*
 * Rebuilds land-use bills during an upgrade in the same shape as the house variant.
 * initBeforeUpdate fills the tax-org to accounting-org map. updateTaxsourceOriginBill stamps each
 * bill with that org, status "C" and reduction ratios. afterUpdate copies period settings from the
 * tpo_tcret_tds_apanage record referenced by tdsapanage. Unlike the house variant, it recalculates
 * no change-entry amounts and sets no monthly flag.
 */
package kd.taxc.tsate.business.taxsource.updata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.DynamicObjectUtils;

/**
 * @Description 土地使用信息升级后，处理历史数据
 */
public class TdsyxxTaxsourceUpdate extends DefaultTaxsourceUpdate {

	/**税源所属组织对应核算组织Id key:税源所属组织；VALUE:核算组织Id;*/
	Map<Long, Long> taxWithAccountOrgId = new HashMap<>(8);
	
	@Override
	public void initBeforeUpdate() {
		super.initBeforeUpdate();
		// The map must be filled here, before updateTaxsourceOriginBill reads it. A tax org
		// missing from it leaves accountorg null.
		initAccountOrgId();
	}
	
	@Override
	public void afterUpdate() {
		setSdglRelationInfo();
	}

	private void initAccountOrgId() {
		List<Long> taxorgIds = getTaxsourceDyns().stream().map(item -> item.getLong("org.id")).collect(Collectors.toList());
		Map<Long, Long> taxWithAccount = OrgRelationDataServiceHelper.getDefaultAccountOrgByTaxOrgInAccountToTax(taxorgIds);
		taxWithAccountOrgId.putAll(taxWithAccount);
	}
	
	private void setSdglRelationInfo() {
		List<Long> sdglIds=new ArrayList<>(10);
		// References that are null or 0 are not queried, so those bills are skipped below.
		for(DynamicObject dyn:getAfterUpdateDyns()){
			Long sdglIdAfterUpdate=getSdglId(dyn);
			if(sdglIdAfterUpdate==null|| 0L== sdglIdAfterUpdate){
				continue;
			}
			sdglIds.add(sdglIdAfterUpdate);
		}
		String selectK="id,number,apanagearea,declarebymonth,declarebyseason,declarebyyeartype,declarebyyearlimit,declarebyhalfyear,switch,tdsyslimit,province,city";
		DynamicObjectCollection sdglDyns = QueryServiceHelper.query("tpo_tcret_tds_apanage", selectK, new QFilter[] { new QFilter("id", "in", sdglIds)});
		//属地管理Id Map
		Map<Long, DynamicObject> sdglMap = sdglDyns.stream().collect(Collectors.toMap(item -> item.getLong("id"), item->item));
		for(DynamicObject afterUpdateDyn:getAfterUpdateDyns()){
			String taxsourceNumber = afterUpdateDyn.getString("number");
			DynamicObject originBillDyn=getOriginBillDynByTaxsourceNumber(taxsourceNumber);
			//获取该税源对应的属地管理数据对象
			Long sdglIdAfterUpdate=getSdglId(afterUpdateDyn);
			DynamicObject sdglDyn=sdglMap.get(sdglIdAfterUpdate);
			if(sdglDyn==null){
				continue;
			}
			// A bill whose primary key is null or 0 counts as new and is always updated. An
			// existing bill keeps its settings when its reference matches the original bill's.
			boolean newModel= afterUpdateDyn.getPkValue()==null||0L==(Long) afterUpdateDyn.getPkValue();
			if(!newModel){
				//修改单据的时候，如果选择要和源数据一样，则不需要更新数据信息
				Long newSdgl=getSdglId(afterUpdateDyn);
				Long originSdgl=getSdglId(originBillDyn);
				// Objects.equals also treats two null references as the same.
				if(Objects.equals(newSdgl,originSdgl)){
					continue;
				}
			}
			//征收期限
			String sdglNsqx=sdglDyn.getString("tdsyslimit");
			// The period is stored in taxtimelimit here, and it also picks the declaration-type
			// column. Any value other than month, season, year or halfyear stops after this field.
			afterUpdateDyn.set("taxtimelimit",sdglNsqx);
			String zltypeFieldK="month".equals(sdglNsqx)?"declarebymonth":"season".equals(sdglNsqx)?"declarebyseason":
					"year".equals(sdglNsqx)?"declarebyyeartype": "halfyear".equals(sdglNsqx)?"declarebyhalfyear":null;
			if(zltypeFieldK==null){
				continue;
			}
			//分月申报、分季申报、分年申报、分半年申报具体几月的枚举
			String zltype=sdglDyn.getString(zltypeFieldK);
			// taxtimepoint joins the period and the type, e.g. "halfyear" and "before" give
			// "halfyearbefore".
			afterUpdateDyn.set("taxtimepoint",sdglNsqx+zltype);
			// aftermonth is "1" only for year/after and is cleared otherwise; endmonth is always
			// cleared.
			if("year".equals(sdglNsqx)&&"after".equals(zltype)){
				afterUpdateDyn.set("aftermonth","1");
			}else{
				afterUpdateDyn.set("aftermonth",null);
			}
			afterUpdateDyn.set("endmonth",null);
			// Only halfyear/before sets the months 6 and 12; all other cases clear them.
			if("halfyear".equals(sdglNsqx)&&"before".equals(zltype)){
				afterUpdateDyn.set("firsthalfmonth","6");
				afterUpdateDyn.set("secondhalfmonth","12");
			}else{
				afterUpdateDyn.set("firsthalfmonth",null);
				afterUpdateDyn.set("secondhalfmonth",null);
			}
		}
	}
	
	@Override
	public DynamicObject updateTaxsourceOriginBill(DynamicObject taxsourceDyn, DynamicObject originBillDyn) {
		DynamicObject afterUpdateDyn = super.updateTaxsourceOriginBill(taxsourceDyn, originBillDyn);
		Long taxorg = taxsourceDyn.getLong("org.id");
		// Filled from the map built in initBeforeUpdate, so a null org here means the map had no
		// entry.
		afterUpdateDyn.set("accountorg", taxWithAccountOrgId.get(taxorg));
		afterUpdateDyn.set("status","C");
		dealJmxzInfo(afterUpdateDyn);
		return afterUpdateDyn;
	}

	/**
	 * Returns the first original bill whose number is equal, or null. The argument must not be
	 * null.
	 */
	public DynamicObject getOriginBillDynByTaxsourceNumber(String taxsourceNumber){
		for(DynamicObject dyn: getOriginBillDyns()){
			if(taxsourceNumber.equals(dyn.getString("number"))){
				return dyn;
			}
		}
		return null;
	}

	/**
	 * Accepts a loaded object or a bare Long id under tdsapanage; anything else, null included,
	 * yields null.
	 */
	private Long getSdglId(DynamicObject dyn){
		Object sd=dyn.get("tdsapanage");
		if(sd instanceof DynamicObject){
			return dyn.getLong("tdsapanage.id");
		}
		if(sd instanceof Long){
			return dyn.getLong("tdsapanage");
		}
		return null;
	}

	/**
	 * 处理历史减免税信息，若为按月减免，则征收比例给空，其他按根据减免性质带出征收比例
	 */
	private void dealJmxzInfo(DynamicObject fcjcDyn) {
		DynamicObjectCollection jmDyns = fcjcDyn.getDynamicObjectCollection("entryentity");
		List<Long> deductionIds=new ArrayList<>(10);
		for(DynamicObject dyn:jmDyns){
			Long deductionId=DynamicObjectUtils.getDynamicObjectValue(dyn,"taxdeduction");
			deductionIds.add(deductionId);
		}
		// One IN query loads every referenced deduction type.
		DynamicObjectCollection deducetionDyns = QueryServiceHelper.query("tpo_taxdeduction", "id,deductiontype", new QFilter[] { new QFilter("id", "in", deductionIds)});
		Map<Long, DynamicObject> idWithDeductionDyn = deducetionDyns.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
		for(DynamicObject dyn:jmDyns){
			Long deductionId=DynamicObjectUtils.getDynamicObjectValue(dyn,"taxdeduction");
			DynamicObject deductionDyn=idWithDeductionDyn.get(deductionId);
			// Rows whose deduction is not found are left as they are. Every found row gets
			// registerule "3", while types other than 1, 2 and 6 keep their ratio.
			if(deductionDyn==null){
				continue;
			}
			String deductiontype=deductionDyn.getString("deductiontype");
			if("1".equals(deductiontype)){
				//免征
				dyn.set("ratio", 1);
			}else if("2".equals(deductiontype)){
				//减征
				dyn.set("ratio", 0.5);
			}else if("6".equals(deductiontype)){
				//按月减免
				dyn.set("ratio", null);
			}
			dyn.set("registerule","3");
		}
	}
}
