/*
 * Holds the raw String values that describe one tax source record and supplies default answers for
 * part of ITaxsourceParser. Callers fill the protected fields through the setters, and a concrete
 * subclass reads them to implement the getters left abstract here. Those getters include getOrg,
 * getTaxType, getTakeDate, getBwTag and getOriginBwTag, and they must return the types the
 * interface declares, such as Long or Date, although every field here is a String.
 */
package kd.taxc.tsate.business.taxsource;

import java.util.Date;

public abstract class AbstractTaxsourceParser implements ITaxsourceParser {
	/**
	 * Protected so that subclass getters can read them. Apart from syzt, none of these fields is
	 * read by the default getters in this class.
	 */
	protected String org;
    protected String xzpc;
    protected String maintaxoffice;
    protected String taxtype;
    protected String taxsourcetype;
    protected String taxsourcenumber;
    protected String taxsourcename;
    protected String takedate;
    protected String enddate;
    protected String kdtaxsourcenumber;
	protected String diffstatus;
	protected String updatestatus;
	protected String downloaddate;
	protected String updatedate;
	protected String bw;
	protected String bwTag;
	protected String originBw;
	protected String originBwTag;
	protected String syzt;

	public void setOrg(String org) {
		this.org = org;
	}

	public void setXzpc(String xzpc) {
		this.xzpc = xzpc;
	}

	public void setMainTaxOffice(String maintaxoffice) {
		this.maintaxoffice = maintaxoffice;
	}


	public void setTaxType(String taxtype) {
		this.taxtype = taxtype;
	}

	public void setTaxSourceType(String taxsourcetype) {
		this.taxsourcetype = taxsourcetype;
	}

	public void setTaxSourceNumber(String taxsourcenumber) {
		this.taxsourcenumber = taxsourcenumber;
	}

	public void setTaxSourceName(String taxsourcename) {
		this.taxsourcename = taxsourcename;
	}

	public void setTakeDate(String takedate) {
		this.takedate = takedate;
	}

	public void setEndDate(String enddate) {
		this.enddate = enddate;
	}

	public void setKdTaxSourceNumber(String kdtaxsourcenumber) { this.kdtaxsourcenumber = kdtaxsourcenumber; }

	public void setDiffStatus(String diffstatus) { this.diffstatus = diffstatus; }

	public void setUpdateStatus(String updatestatus) { this.updatestatus = updatestatus; }

	public void setDownloadDate(String downloaddate) { this.downloaddate = downloaddate; }

	public void setUpdateDate(String updatedate) { this.updatedate = updatedate; }

	public void setBw(String bw) { this.bw = bw; }

	public void setBwTag(String bwTag) { this.bwTag = bwTag; }

	public void setOriginBw(String originBw) {
		this.originBw = originBw;
	}

	public void setOriginBwTag(String originBwTag) {
		this.originBwTag = originBwTag;
	}

	/**
	 * Returns the constant "0" and never reads diffstatus, so a subclass that needs the value
	 * passed to setDiffStatus has to override this getter.
	 */
	@Override
	public String getDiffStatus(){
		return "0";
	}

	/**
	 * Like getDiffStatus, this returns "0" and does not read the updatestatus field.
	 */
	@Override
	public String getUpdateStatus(){
		return "0";
	}

	

	/**
	 * Builds a new Date on each call, so the result is the moment of the call rather than the
	 * downloaddate string.
	 */
	@Override
	public Date getDownloadDate(){
		return new Date();
	}

	/**
	 * The default is null, and the updatedate string is not consulted.
	 */
	@Override
	public Date getUpdateDate(){
		return null;
	}

	/**
	 * Both getBw and getOriginBw default to null and ignore the bw and originBw fields.
	 */
	@Override
	public String getBw(){ return null; }

	@Override
	public String getOriginBw() {
		return null;
	}

	/**
	 * This is the only default getter here that returns its stored field; it gives null until
	 * setSyzt is called.
	 */
	@Override
	public String getSyzt(){ return syzt; }

	public void setSyzt(String syzt) {
		this.syzt = syzt;
	}
}
