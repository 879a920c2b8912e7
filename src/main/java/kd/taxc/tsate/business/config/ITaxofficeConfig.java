package kd.taxc.tsate.business.config;

import java.util.List;
import java.util.Map;

public interface ITaxofficeConfig {

    /**
     * 获取主税务机关及所属税种信息
     * @param orgIds 组织ID列表
     * @return orgId : taxsystemId : taxoffice ID
     */
    Map<Long, Map<Long, Long>> getTaxofficeIdWithTaxsystemId(List<Long> orgIds);

    /**
     * Same shape as getTaxofficeIdWithTaxsystemId, but each tax office ID is replaced by the
     * top-level tax office it rolls up to.
     */
    Map<Long, Map<Long, Long>> getTopTaxofficeIdWithTaxsystemId(List<Long> orgIds);

    /**
     * 获取主税务机关
     * @param taxofficeId 主税务机关ID
     * @return 最上级主税务机关ID
     */
    Long getTopTaxofficeId(Long taxofficeId);

    /**
     * 获取主税务机关信息
     * @param taxofficeId
     * @return
     */
    Map<String, Object> getTaxofficeInfo(Long taxofficeId);

    /**
     * 获取行政区划与主税务机关关系
     * @return
     */
    Map<String, Long> getXzqfWithTopTaxOffice();
}
