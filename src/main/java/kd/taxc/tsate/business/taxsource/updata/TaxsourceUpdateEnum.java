/*
 * Links each tax-source type to the update class that handles it. GTFWSYXX, DQWRSYXX and ZSSYXX
 * fall back to DefaultTaxsourceUpdate. The constructor accepts only subclasses of
 * AbstractTaxsourceUpdate, but the getter returns a raw Class.
 */
package kd.taxc.tsate.business.taxsource.updata;

import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;

public enum TaxsourceUpdateEnum {
	/**
	 * 房产基础信息
	 */
	FCJCXX(TaxSourceTypeEnum.FCJCXX, FcjcxxTaxsourceUpdate.class),
	/**
	 * 房产出租信息
	 */
	FCCZXX(TaxSourceTypeEnum.FCCZXX, FcczxxTaxsourceUpdate.class),

	/**
	 * 土地使用信息
	 */
	TDSYXX(TaxSourceTypeEnum.TDSYXX, TdsyxxTaxsourceUpdate.class),

	CLSYXX(TaxSourceTypeEnum.CLSYXX, ClsyxxTaxsourceUpdate.class),

	CBSYXX(TaxSourceTypeEnum.CBSYXX, CbsyxxTaxsourceUpdate.class),

	GTFWSYXX(TaxSourceTypeEnum.GTFWSYXX, DefaultTaxsourceUpdate.class),


	DQWRSYXX(TaxSourceTypeEnum.DQWRSYXX, DefaultTaxsourceUpdate.class),

	ZSSYXX(TaxSourceTypeEnum.ZSSYXX, DefaultTaxsourceUpdate.class),


	;

	private TaxSourceTypeEnum taxSourceTypeEnum;

	private Class taxsourceUpdateClass;

	TaxsourceUpdateEnum(TaxSourceTypeEnum taxSourceTypeEnum, Class<? extends AbstractTaxsourceUpdate> taxsourceUpdateClass) {
		this.taxSourceTypeEnum = taxSourceTypeEnum;
		this.taxsourceUpdateClass = taxsourceUpdateClass;
	}

	public TaxSourceTypeEnum getTaxSourceTypeEnum() {
		return taxSourceTypeEnum;
	}

	public Class getTaxsourceUpdateClass() {
		return taxsourceUpdateClass;
	}

	/**
	 * Identity scan over all constants that returns the first match, or null for a type that has
	 * no entry (including a null argument).
	 */
	public static TaxsourceUpdateEnum valueOfTaxSourceTypeEnum(TaxSourceTypeEnum taxSourceTypeEnum){
		for(TaxsourceUpdateEnum  taxsourceUpdateEnum :TaxsourceUpdateEnum.values()){
			if(taxsourceUpdateEnum.getTaxSourceTypeEnum()==taxSourceTypeEnum){
				return taxsourceUpdateEnum;
			}
		}
		return null;
	}
}
