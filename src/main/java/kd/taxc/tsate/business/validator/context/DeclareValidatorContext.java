/*
 * Collects validation results across validators, one per declaration id, and inherits the lazily
 * built config and tax-subject helpers of its parent.
 */
package kd.taxc.tsate.business.validator.context;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.tsate.business.validator.bean.DeclareValidateInfo;

/**
 * 申报校验器上下文
 */
public class DeclareValidatorContext extends ToolSupportedValidatorContext{

	
	/**
	 * 当前申报校验结果集合
	 */
	private Map<Long, DeclareValidateInfo> validateResult; 
	
	
	
	
	public DeclareValidatorContext() {
		this.validateResult = new HashMap<>(8);
	}
	
	
	
	public DeclareValidateInfo getValidateResult(Long sbbId) {
		return this.validateResult.get(sbbId);
	}
	
	public Collection<DeclareValidateInfo> getAllValidateResult(){
		return this.validateResult.values();
	}
	
	public void putValidateResult(DeclareValidateInfo validateInfo) {
		// Results are keyed by sbbId, so a later result for the same declaration replaces the
		// earlier one; AbstractDeclareValidator keeps a failure by not revalidating that record.
		this.validateResult.put(validateInfo.getSbbId(), validateInfo);
	}
	
	
	public void putValidateResults(List<DeclareValidateInfo> validateInfos) {
		validateInfos.forEach(item -> putValidateResult(item));
	}
	
}
