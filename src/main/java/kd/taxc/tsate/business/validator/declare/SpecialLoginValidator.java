/*
 * Allows cross-bureau direct declaration only in narrow cases. A record passes when the top tax
 * office of its declaring authority equals the top office found for its organisation under
 * TaxationSysEnum.CHAIN_MAINLAND. Otherwise it must be a CCXWS declaration containing only FCS and
 * TDZZS sub-taxes, use supplier QXY for that office and type, and have a login configuration for
 * the organisation and declaring tax office. The first unmet condition sets the failure message
 * and returns.
 */
package kd.taxc.tsate.business.validator.declare;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.business.TsateDeclareConfigBusiness;
import kd.taxc.tsate.business.validator.bean.DeclareValidateInfo;
import kd.taxc.tsate.business.validator.context.DeclareValidatorContext;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxEnum;

/**
 * 特殊登录校验器
 */
public class SpecialLoginValidator extends AbstractDeclareValidator {
	
	/**
	 * 能支持的申报类型：
	 * 1、财产行为税（仅支持房产税和土地增值税）
	 */
	private Set<DeclareTypeEnum> supportDeclareType;

	/**
	 * These are the sub-tax types allowed inside a CCXWS declaration; any other sub-tax in it
	 * blocks the cross-bureau case.
	 */
	private Set<TaxEnum> supportCcxwsTaxType;
	
	
	public SpecialLoginValidator() {
		this.supportDeclareType = new HashSet<>(4);
		this.supportDeclareType.add(DeclareTypeEnum.CCXWS);
		
		this.supportCcxwsTaxType = new HashSet<>(4);
		this.supportCcxwsTaxType.add(TaxEnum.FCS);
		this.supportCcxwsTaxType.add(TaxEnum.TDZZS);
	}
	

	@Override
	protected DeclareValidateInfo doValidate(DynamicObject sbbDyn, DeclareValidatorContext ctx) {
		DeclareValidateInfo validateInfo = new DeclareValidateInfo();
		Long sbbid = sbbDyn.getLong("id");
		validateInfo.setSbbId(sbbid);
		
		//只校验内资、企业所得税体系的申报表
		Long taxsysId = sbbDyn.getLong("taxsystem.id");
		if (null != taxsysId && 1L != taxsysId
				&& 0L != taxsysId) {//不是内资和企业所得税且不为空
			return validateInfo;
		}
		
		Long orgId = sbbDyn.getLong("org.id");
		//查询主体主管局id
		Long taxmainTaxOfficeId = ctx.getTsateCommonConfig().getTopTaxofficeId(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId());
		//获取申报表税务机关所在地对应顶级税务机关id
		Long declareTaxOfficeId = sbbDyn.getLong("taxauthority.id");
		// Both sides are reduced to a top-level office, so two different offices under the same
		// top office count as the same bureau.
		Long declareTopTaxOfficeId = ctx.getTsateCommonConfig().getTopTaxofficeId(declareTaxOfficeId);

		if (taxmainTaxOfficeId.longValue() == declareTopTaxOfficeId.longValue()){
			//同一税务机关，直连申报
			return validateInfo;
		} else {
			String declareTypeCode = sbbDyn.getString("templatetype.id");
			DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(declareTypeCode);
			// The supplier is looked up before the type checks but is only used in the QXY check
			// below.
			SupplierEnum supplier = ctx.getTsateCommonConfig().getSupplierByTaxOffice(declareTopTaxOfficeId, declareType);
			String err1 = ResManager.loadKDString("%s 申报表税务机关的税局所在地与企业注册主管税务机关的税局所在地不一致，暂不支持该税种异地直连申报。", "SpecialLoginValidator_0", "taxc-tsate-business", new Object[0]);
			if (!this.supportDeclareType.contains(declareType)) {
				validateInfo.setPass(false);
				validateInfo.setFailMsg(formateValidateDescr(sbbDyn, err1));
				return validateInfo;
			}
			
			//是否是财产行为税，则继续校验
			if (declareType == DeclareTypeEnum.CCXWS) {
				// The sub-tax map is keyed by the declaration id as a string, and removeAll
				// changes the returned set in place. For example, {FCS, TDZZS} becomes empty and
				// checking continues, while {FCS, another tax} keeps one entry and fails with
				// err1.
				Map<String, Set<TaxEnum>> ccxwsSubTaxtypes = TsateCcxwsBussiness.queryCcxwsSbbTaxType2(Collections.singletonList(sbbid + ""));
				Set<TaxEnum> subDeclareTypes = ccxwsSubTaxtypes.get(sbbid + "");
				//剔除支持的申报种类
				subDeclareTypes.removeAll(this.supportCcxwsTaxType);
				if (subDeclareTypes.size() > 0) {
					validateInfo.setPass(false);
					validateInfo.setFailMsg(formateValidateDescr(sbbDyn, err1));
					return validateInfo;
				}
			}
			
			if (supplier != SupplierEnum.QXY) {
				validateInfo.setPass(false);
				String err2 = ResManager.loadKDString("%s 申报表税务机关的税局所在地与企业注册主管税务机关的税局所在地不一致，暂不支持异地直连申报。", "SpecialLoginValidator_1", "taxc-tsate-business", new Object[0]);
				validateInfo.setFailMsg(formateValidateDescr(sbbDyn, err2));
				return validateInfo;
			}
			// The configuration is looked up with the declaring tax office itself, not with its
			// top office.
			DynamicObject declareConfig =  TsateDeclareConfigBusiness.getByDeclareTaxOfficeId(orgId, declareTaxOfficeId);
			if (declareConfig == null) {
				String err3 = ResManager.loadKDString("特定主体跨税局申报，需先在税企直连-基础设置-登录配置中，按申报税局所在地维度维护特定主体登录信息：%s不符合条件。", "SpecialLoginValidator_2", "taxc-tsate-business", new Object[0]);
				validateInfo.setPass(false);
				validateInfo.setFailMsg(formateValidateDescr(sbbDyn, err3));
				return validateInfo;
			}
		}
		return validateInfo;
	}
}
