package kd.taxc.tsate.business.config;

import java.util.List;
import java.util.Map;

/**
 * Looks up tax office and taxpayer number data per organisation, with results keyed by
 * organisation ID.
 */
public interface IOrgBaseConfig {

    /**
     * 获取指定组织的主税务机关及所属税种信息
     * @param orgIds
     * @return orgId : taxsystemId : taxoffice ID
     */
    Map<Long, Map<Long, Long>> getOrgTaxofficeId(List<Long> orgIds);

    /**
     * 获取组织的纳税人识别号
     * @param orgIds
     * @param taxsysId
     * @return orgId : nsrsbh
     */
    Map<Long, String> getNsrsbh(List<Long> orgIds, Long taxsysId);
}
