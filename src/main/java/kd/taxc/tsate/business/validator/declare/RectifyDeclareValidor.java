/*
 * Checks declarations whose version type is "gzsb". They pass only if their template type is in a
 * fixed list and the configured channel supplier accepts it. Records with another version type, or
 * with a tax-system id other than null, 0 or 1, pass without further checks.
 */
package kd.taxc.tsate.business.validator.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.validator.bean.DeclareValidateInfo;
import kd.taxc.tsate.business.validator.context.DeclareValidatorContext;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 更正申报
 */
public class RectifyDeclareValidor extends AbstractDeclareValidator {

	private List<String> declareTypes;

	public RectifyDeclareValidor() {
		this.declareTypes = new ArrayList<>(16);
		declareTypes.add("zzsybnsr");
		declareTypes.add("zzsxgmnsr");
		declareTypes.add("zzsybnsr_ybhz");
		declareTypes.add("zzsybnsr_hz_zjg");
		declareTypes.add("qysdsjb");
		// The list also takes every template type code registered under "cwbs" in
		// TemplateTypeConstant.
		declareTypes.addAll(Arrays.asList(TemplateTypeConstant.getTypeMap().get("cwbs")));
	}

	@Override
	protected DeclareValidateInfo doValidate(DynamicObject declare, DeclareValidatorContext ctx) {
		DeclareValidateInfo validateInfo = new DeclareValidateInfo();
		Long sbbid = declare.getLong("id");
		validateInfo.setSbbId(sbbid);

		//只校验内资、企业所得税体系的申报表
		Long taxsysId = declare.getLong("taxsystem.id");
		if (null != taxsysId && 1L != taxsysId
				&& 0L != taxsysId) {//不是内资和企业所得税且不为空
			return validateInfo;
		}

		String versionType = declare.getString("versiontype");
        String declareTypeCode = declare.getString("templatetype.id");
		if ("gzsb".equals(versionType)) {
			DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(declareTypeCode);
			String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
			String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
			// The message is built before the checks and is shared by every failing branch below.
			String errorMsg = String.format(
					ResManager.loadKDString("版本类型为‘更正申报’的记录不支持直连申报：%1$s %2$s 至 %3$s %4$s不符合条件。", "RectifyDeclareValidor_0", "taxc-tsate-business", new Object[0]),
					declare.getString("nsrmc"), skssqq, skssqz, declareType.getName());
			if (declareTypes.contains(declareTypeCode)) {
				Map<Long, SupplierEnum> supplierMap = TsateChannelBusiness
						.getDeclareChannelByCommonConfig(Collections.singletonList(declare));
				SupplierEnum supplier = supplierMap.get(sbbid);
				// A supplier of QXY or YZF is accepted; any other value fails the record,
				// including null when the channel lookup has no entry for this id.
				if (supplier != SupplierEnum.QXY && supplier != SupplierEnum.YZF) {
					validateInfo.setPass(false);
					validateInfo.setFailMsg(errorMsg);
				}
				// This check runs after the supplier check, so with YZF "zzsxgmnsr" passes while
				// "zzsybnsr_ybhz" and "zzsybnsr_hz_zjg" fail; QXY passes every listed code.
				if (supplier == SupplierEnum.YZF && (
						"zzsybnsr_hz_zjg".equals(declareTypeCode) || "zzsybnsr_ybhz".equals(declareTypeCode))) {//YZF渠道暂不支持汇总类型
					validateInfo.setPass(false);
					validateInfo.setFailMsg(errorMsg);
				}
			} else {
				// Template types outside the list always fail for this version type.
				validateInfo.setPass(false);
				validateInfo.setFailMsg(errorMsg);
			}
		}
		return validateInfo;
	}
}
