/*
 * Runs a list of validators, in the order they were added, over one shared list of declarations.
 * Each validator's results are merged into a context, so later validators skip records that have
 * already failed. After executeValidate, the context is split into failure messages and tip
 * messages per declaration id. setValidateDatas must be called before executeValidate, because
 * each validator receives the list exactly as given.
 */
package kd.taxc.tsate.business.validator.declare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.validator.bean.DeclareValidateInfo;
import kd.taxc.tsate.business.validator.context.DeclareValidatorContext;

/**
 * 申报校验链条
 */
public class DeclareValidateChain {

	private List<DynamicObject> validateDatas;
	
	/**
	 * 具体的校验器
	 */
	private List<IDeclareValidator> validators;
	
	/**
	 * 校验时的上下文环境
	 */
	private DeclareValidatorContext context;
	
	
	public DeclareValidateChain() {
		this.validators = new ArrayList<>(10);
		this.context = new DeclareValidatorContext();
	}
	
	
	
	public void executeValidate() {
		for (IDeclareValidator validator : this.validators) {
			List<DeclareValidateInfo> validateInfos = validator.validate(validateDatas, context);
			// Results overwrite by sbbId, so a record that passes every validator ends up holding
			// the last validator's result.
			this.context.putValidateResults(validateInfos);
		}
	}

	
	
	public List<DynamicObject> getValidateDatas() {
		return validateDatas;
	}

	public void setValidateDatas(List<DynamicObject> validateDatas) {
		this.validateDatas = validateDatas;
	}


	public List<IDeclareValidator> getValidators() {
		return validators;
	}

	public void addValidators(IDeclareValidator validator) {
		this.validators.add(validator);
	}

	public DeclareValidatorContext getContext() {
		return context;
	}

	public void setContext(DeclareValidatorContext context) {
		this.context = context;
	}
	
	
	
	/**
	 * 生成失败信息
	 * @return
	 */
	public Map<Long, String> genFailMsgFromValidateChain(){
		Map<Long, String> failMsg = new HashMap<Long, String>(8);
		for (DeclareValidateInfo info : this.getContext().getAllValidateResult()) {
			// A failed result at level "2" is left out here and reported by
			// getTipMsgFromValidateChain instead.
			if (!info.isPass() && !"2".equals(info.getCheckLevel())) {
				failMsg.put(info.getSbbId(), info.getFailMsg());
			}
		}
		return failMsg;
	}

	/**
	 * 生成提示信息
	 * @return
	 */
	public Map<Long, String> getTipMsgFromValidateChain(){
		Map<Long, String> tipMsg = new HashMap<>(8);
		for (DeclareValidateInfo info : this.getContext().getAllValidateResult()) {
			// Pass state is not checked here, so a level "2" entry appears whether or not it
			// failed.
			if ("2".equals(info.getCheckLevel())) {
				tipMsg.put(info.getSbbId(), info.getFailMsg());
			}
		}
		return tipMsg;
	}


}
