/*
 * Holds one validator's result for one declaration, keyed by its sbbId; a new instance counts as
 * passed at check level "1".
 */
package kd.taxc.tsate.business.validator.bean;

/**
 * 申报校验返回信息类
 */
public class DeclareValidateInfo {

	private Long sbbId;
	
	private boolean pass = true;
	
	/**
	 * DeclareValidateChain reports level "2" results as tips and failing results at any other
	 * level as failures.
	 */
	private String checkLevel = "1";
	
	private String failMsg;
	
	
	public Long getSbbId() {
		return sbbId;
	}


	public void setSbbId(Long sbbId) {
		this.sbbId = sbbId;
	}


	public boolean isPass() {
		return pass;
	}


	public void setPass(boolean pass) {
		this.pass = pass;
	}


	public String getFailMsg() {
		return failMsg;
	}


	public void setFailMsg(String failMsg) {
		this.failMsg = failMsg;
	}


	public String getCheckLevel() {
		return checkLevel;
	}


	public void setCheckLevel(String checkLevel) {
		this.checkLevel = checkLevel;
	}
	
}
