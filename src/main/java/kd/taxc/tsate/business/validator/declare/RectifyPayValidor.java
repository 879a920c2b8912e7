/*
 * Blocks direct payment for "gzsb" declarations when a payment record already exists for the same
 * organisation, tax period and template type with pay status "1". Records with another version
 * type, or with a tax-system id other than null, 0 or 1, pass unchanged.
 */
package kd.taxc.tsate.business.validator.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.tsate.business.validator.bean.DeclareValidateInfo;
import kd.taxc.tsate.business.validator.context.DeclareValidatorContext;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 更正缴款
 */
public class RectifyPayValidor extends AbstractDeclareValidator {

	private List<String> declareTypes;

	public RectifyPayValidor() {
		this.declareTypes = new ArrayList<>(16);
		declareTypes.add("zzsybnsr");
		declareTypes.add("zzsxgmnsr");
		declareTypes.add("zzsybnsr_ybhz");
		declareTypes.add("zzsybnsr_hz_zjg");
		declareTypes.add("qysdsjb");
		declareTypes.addAll(Arrays.asList(TemplateTypeConstant.getTypeMap().get("cwbs")));
	}

	@Override
	protected DeclareValidateInfo doValidate(DynamicObject declare, DeclareValidatorContext ctx) {
		DeclareValidateInfo validateInfo = new DeclareValidateInfo();
		Long sbbid = declare.getLong("id");
		validateInfo.setSbbId(sbbid);

		//只校验内资、企业所得税体系的申报表
		Long taxsysId = declare.getLong("taxsystem.id");
		// A null id also passes this guard, so records with no tax system are still checked.
		if (null != taxsysId && 1L != taxsysId
				&& 0L != taxsysId) {//不是内资和企业所得税且不为空
			return validateInfo;
		}

		String versionType = declare.getString("versiontype");
		if ("gzsb".equals(versionType)) {
			String declareTypeCode = declare.getString("templatetype.id");
			Date skssqq = declare.getDate("skssqq");
			Date skssqz = declare.getDate("skssqz");
			// All five conditions must match: org id, exact period start and end dates, nsrtype
			// equal to the declaration's template type code, and paystatus "1".
			QFilter qFilter = new QFilter("org", "=", declare.getLong("org.id"));
			qFilter.and("skssqq", "=", skssqq);
			qFilter.and("skssqz", "=", skssqz);
			qFilter.and("nsrtype", "=", declareTypeCode);
			qFilter.and("paystatus", "=", "1");
			// Only existence is queried, so one matching payment record is enough to fail the
			// declaration; no match leaves the default passed result.
			boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{qFilter});
			if (exists) {
				DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(declareTypeCode);
				String errorMsg = String.format(
						ResManager.loadKDString("暂不支持已缴款后更正申报的记录发起直连缴款：%1$s %2$s 至 %3$s %4$s不符合条件。", "RectifyPayValidor_0", "taxc-tsate-business", new Object[0]),
						declare.getString("nsrmc"), DateUtils.format(skssqq, DateUtils.YYYYMMDD_CHINESE), DateUtils.format(skssqz, DateUtils.YYYYMMDD_CHINESE),
						declareType.getName());
				// The check level stays at "1", so the chain reports this result as a failure
				// rather than a tip.
				validateInfo.setPass(false);
				validateInfo.setFailMsg(errorMsg);
			}
		}
		return validateInfo;
	}
}
