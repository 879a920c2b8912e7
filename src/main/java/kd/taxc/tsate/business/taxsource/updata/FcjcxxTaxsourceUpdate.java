/*
 * Rebuilds house base-information bills from their tax-source records during an upgrade, on top of
 * the parent's default update flow. initBeforeUpdate must run first, because it fills
 * taxWithAccountOrgId. updateTaxsourceOriginBill then reads that map for each bill, stamps status
 * "C", fills the change-entry amounts and sets reduction ratios. afterUpdate then walks the
 * rebuilt bills and finds each one's original bill by number. When the bill is new, or its
 * basedatafield reference differs from the original's, it copies declaration-period settings from
 * the referenced tpo_tcret_fcs_apanage record.
 */
package kd.taxc.tsate.business.taxsource.updata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.DynamicObjectUtils;

/**
 * @Description 房产基础信息升级后，处理历史数据
 */
public class FcjcxxTaxsourceUpdate extends DefaultTaxsourceUpdate {

	/**
	 * 税源所属组织对应核算组织Id key:税源所属组织；VALUE:核算组织Id;
	 */
	Map<Long,Long> taxWithAccountOrgId=new HashMap<>(8);
	
	/**
	 * Builds the tax-org to accounting-org map. It must run before any updateTaxsourceOriginBill
	 * call reads the map; a tax org absent from the map leaves that bill's accountorg null.
	 */
	@Override
    public void initBeforeUpdate() {
        super.initBeforeUpdate();
        initAccountOrgId();
    }

	/**
	 * Runs only the period-settings pass. It reads both getAfterUpdateDyns and getOriginBillDyns,
	 * so both lists must be filled before it is called.
	 */
	@Override
    public void afterUpdate() {
		setSdglRelationInfo();
    }
	
	/**
	 * 初始化核算组织Id
	 */
	private void initAccountOrgId() {
		//税源所属组织Id
		List<Long> taxorgIds = getTaxsourceDyns().stream().map(item -> item.getLong("org.id")).collect(Collectors.toList());
		// Maps each tax-org id to its default accounting-org id. putAll keeps entries from an
		// earlier call and overwrites keys that come back again.
		Map<Long, Long> taxWithAccount = OrgRelationDataServiceHelper.getDefaultAccountOrgByTaxOrgInAccountToTax(taxorgIds);
		taxWithAccountOrgId.putAll(taxWithAccount);
	}

	
	private void setSdglRelationInfo() {
		List<Long> sdglIds=new ArrayList<>(10);
        // References that are null or 0 are left out of the query, so those bills find nothing in
        // sdglMap below and are skipped.
        for(DynamicObject dyn:getAfterUpdateDyns()){
			Long sdglIdAfterUpdate=getSdglId(dyn);
			if(sdglIdAfterUpdate==null|| 0L== sdglIdAfterUpdate){
				continue;
			}
			sdglIds.add(sdglIdAfterUpdate);
		}
		String selectK="id,fcsbyhire,fcsbyhirelimit,fcsbyprice,fcsbypricelimit,declarebymonth,declarebyseason,declarebyyeartype,declarebyyearlimit,declarebyhalfyear";
		// One IN query loads every referenced record, so the loop below needs no per-bill lookup.
		DynamicObjectCollection sdglDyns = QueryServiceHelper.query("tpo_tcret_fcs_apanage", selectK, new QFilter[] { new QFilter("id", "in", sdglIds)});
		//属地管理Id Map
		Map<Long, DynamicObject> sdglMap = sdglDyns.stream().collect(Collectors.toMap(item -> item.getLong("id"), item->item));
		for(DynamicObject afterUpdateDyn: getAfterUpdateDyns()){
			String taxsourceNumber = afterUpdateDyn.getString("number");
			DynamicObject originBillDyn=getOriginBillDynByTaxsourceNumber(taxsourceNumber);
			//获取该税源对应的属地管理数据对象
			Long sdglIdAfterUpdate=getSdglId(afterUpdateDyn);
			DynamicObject sdglDyn=sdglMap.get(sdglIdAfterUpdate);
			if(sdglDyn==null){
				continue;
			}
			// A bill whose primary key is null or 0 counts as new and always gets the settings. An
			// existing bill is skipped when its reference id equals that of the original bill with
			// the same number.
			boolean newModel= afterUpdateDyn.getPkValue()==null||0L==(Long) afterUpdateDyn.getPkValue();
			if(!newModel){
				boolean sameSdgl=(afterUpdateDyn.getLong("basedatafield.id")==originBillDyn.getLong("basedatafield.id"));
				if(sameSdgl){
					continue;
				}
			}
			String sdglCjjzNsqx=sdglDyn.getString("fcsbypricelimit");
			// The price-based period fcsbypricelimit picks the column that holds the declaration
			// type. Any value other than month, season, year or halfyear updates only taxpaylimit,
			// and the bill keeps its other period fields.
			afterUpdateDyn.set("taxpaylimit",sdglCjjzNsqx);
			String zltypeFieldK="month".equals(sdglCjjzNsqx)?"declarebymonth":"season".equals(sdglCjjzNsqx)?"declarebyseason":
					"year".equals(sdglCjjzNsqx)?"declarebyyeartype": "halfyear".equals(sdglCjjzNsqx)?"declarebyhalfyear":null;
			if(zltypeFieldK==null){
				continue;
			}
			String zltype=sdglDyn.getString(zltypeFieldK);
			// taxtimepoint joins the period and the type, e.g. "year" and "after" give
			// "yearafter".
			afterUpdateDyn.set("taxtimepoint",sdglCjjzNsqx+zltype);
			// aftermonth gets "1" only in the year/after case and is cleared otherwise. endmonth
			// is cleared for every bill that reaches this point.
			if("year".equals(sdglCjjzNsqx)&&"after".equals(zltype)){
				afterUpdateDyn.set("aftermonth","1");
			}else{
				afterUpdateDyn.set("aftermonth",null);
			}
			afterUpdateDyn.set("endmonth",null);
			// Only halfyear/before fixes the half-year months at 6 and 12; every other case clears
			// both fields.
			if("halfyear".equals(sdglCjjzNsqx)&&"before".equals(zltype)){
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
		// The parent builds the bill; the steps below change that object in place before it is
		// returned.
		DynamicObject afterUpdateDyn = super.updateTaxsourceOriginBill(taxsourceDyn, originBillDyn);
		Long taxorg = taxsourceDyn.getLong("org.id");
		afterUpdateDyn.set("accountorg", taxWithAccountOrgId.get(taxorg));
		afterUpdateDyn.set("status","C");
		dealMoney(afterUpdateDyn);
		dealJmxzInfo(afterUpdateDyn);
        return afterUpdateDyn;
	}
	
	/**
	 * Linear scan that returns the first original bill with an equal number, or null when none
	 * matches. taxsourceNumber must not be null.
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
	 * basedatafield may hold a loaded object or a bare Long id, and both yield the id. Any other
	 * content, including null, yields null.
	 */
	private Long getSdglId(DynamicObject dyn){
		Object sd=dyn.get("basedatafield");
		if(sd instanceof DynamicObject){
			return dyn.getLong("basedatafield.id");
		}
		if(sd instanceof Long){
			return dyn.getLong("basedatafield");
		}
		return null;
	}
	
	/**
	 * 处理初始录入的金额数据
	 */
	private void dealMoney(DynamicObject fcjcDyn){
		//房屋净值
		BigDecimal originhousevalue = fcjcDyn.getBigDecimal("housevalue");
		//设备器具价值
		BigDecimal originequipmentvalue = fcjcDyn.getBigDecimal("equipmentvalue");
		//扣除额
		BigDecimal originvalue = fcjcDyn.getBigDecimal("value");
		
		// Sorting a copy leaves the stored entry order unchanged, but the set calls below still
		// change the shared row objects. The comparator needs a bgdate on every row.
		DynamicObjectCollection bgentryentity = fcjcDyn.getDynamicObjectCollection("bgentryentity");
		List<DynamicObject> bgentryentityIndex = new ArrayList<>(bgentryentity.size());
		bgentryentityIndex.addAll(bgentryentity);
		// 按照变更日期升序
		Collections.sort(bgentryentityIndex,new Comparator<DynamicObject>(){
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Date d1 = o1.getDate("bgdate");
                Date d2 = o2.getDate("bgdate");
                return d1.compareTo(d2);
            }
        });
		// Net house value = row's original value − equipment value − deduction. Row 0 takes the
		// last two from the header and each later row from the row before it, so every row ends up
		// with the header figures. Example: header 100 and 50 with a row value of 1000 gives 850.
		for(int i = 0;i<bgentryentityIndex.size();i++) {
			DynamicObject bgDyn = bgentryentityIndex.get(i);
			//房屋原值
			BigDecimal bgassertvalue = bgDyn.getBigDecimal("bgassertvalue");
			//第一行的数据，计算出房屋净值，直接带出另外2个字段
			if(i == 0) {
				bgDyn.set("bgequipmentvalue", originequipmentvalue);
				bgDyn.set("bgvalue", originvalue);
				bgDyn.set("bghousevalue", bgassertvalue.subtract(originequipmentvalue).subtract(originvalue));
			}else{
				//第二行及以后数据的话，取上一行的数据，计算出房屋净值，直接带出另外2个字段
				DynamicObject preBgDyn = bgentryentityIndex.get(i-1);
				BigDecimal preEquipmentvalue = preBgDyn.getBigDecimal("bgequipmentvalue");
				BigDecimal preValue = preBgDyn.getBigDecimal("bgvalue");
				bgDyn.set("bgequipmentvalue", preEquipmentvalue);
				bgDyn.set("bgvalue", preValue);
				bgDyn.set("bghousevalue", bgassertvalue.subtract(preEquipmentvalue).subtract(preValue));
			}
		}
	}
	
	/**
	 * 处理历史减免税信息，若为按月减免，则征收比例给空，其他按根据减免性质带出征收比例
	 */
	private void dealJmxzInfo(DynamicObject fcjcDyn) {
		// Collects every row's deduction id so that one query can load all their types.
		DynamicObjectCollection jmDyns = fcjcDyn.getDynamicObjectCollection("entryentity");
		List<Long> deductionIds=new ArrayList<>(10);
		for(DynamicObject dyn:jmDyns){
			Long deductionId= DynamicObjectUtils.getDynamicObjectValue(dyn,"taxdeduction");
			deductionIds.add(deductionId);
		}
		DynamicObjectCollection deducetionDyns = QueryServiceHelper.query("tpo_taxdeduction", "id,deductiontype", new QFilter[] { new QFilter("id", "in", deductionIds)});
		Map<Long, DynamicObject> idWithDeductionDyn = deducetionDyns.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
		for(DynamicObject dyn:jmDyns){
			Long deductionId= DynamicObjectUtils.getDynamicObjectValue(dyn,"taxdeduction");

			DynamicObject deductionDyn=idWithDeductionDyn.get(deductionId);
			// Rows whose deduction record is not found are left entirely unchanged. Every found
			// row gets registerule "3", including types other than 1, 2 and 6, whose ratio is left
			// as it was.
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
				dyn.set("monthly", true);
			}
			dyn.set("registerule","3");
		}
		
	}
	
}
