package kd.taxc.tsate.business.taxsource;

import java.util.Date;

/**
 * 税源解析接口
 */
public interface ITaxsourceParser {


	/**获取主体*/
	public Long getOrg();

	/**获取批次****/
	public String getXzpc();

	/**
	 * 住地主管税务机关
	 */
	public String getMainTaxOffice();

	/**
	 * 获取税种
	 * @return
	 */
	public Long getTaxType();

	/**
	 * 税源类型，参照TaxSourceTypeEnum
	 * @return
	 */
	public Long getTaxSourceType();
	
	/**
	 * 税源编号
	 * @return
	 */
	public String getTaxSourceNumber();
	
	/**
	 * 税源名称
	 * @return
	 */
	public String getTaxSourceName();

	/**
	 * 获取本地税源编号
	 * @return
	 */
	public String getKdTaxSourceNumber();
	
	/**
	 * 起始期间
	 * @return
	 */
	public Date getTakeDate();
	
	/**
	 * 结束期间
	 * @return
	 */
	public Date getEndDate();

	/**
	 * 变更差异状态
	 * @return
	 */
	public String getDiffStatus();

	/**
	 * 更新状态
	 * @return
	 */
	public String getUpdateStatus();

	/**
	 * 下载日期
	 * @return
	 */
	public Date getDownloadDate();


	/**
	 * 获取更新日期
	 * @return
	 */
	public Date getUpdateDate();


	/**
	 * Raw text and tag pairs. The abstract base returns null for getBw and getOriginBw unless a
	 * subclass overrides them.
	 */
	public String getBw();

	public String getBwTag();

	public String getOriginBw();

	public String getOriginBwTag();


	/**
	 * The abstract base returns the value stored by setSyzt.
	 */
	public String getSyzt();

}
