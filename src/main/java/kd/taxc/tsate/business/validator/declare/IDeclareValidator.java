package kd.taxc.tsate.business.validator.declare;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.validator.bean.DeclareValidateInfo;
import kd.taxc.tsate.business.validator.context.DeclareValidatorContext;

/**
 * 申报校验器
 */
public interface IDeclareValidator {

	/**
	 * 申报校验
	 * @param sbbDyns
	 * @param ctx
	 * @return
	 */
	List<DeclareValidateInfo> validate(List<DynamicObject> sbbDyns, DeclareValidatorContext ctx);
	

}
