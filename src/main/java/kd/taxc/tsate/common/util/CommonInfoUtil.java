/*
 * Resolves shared lookup data for declarations: the channel configuration for a declaration, the
 * area setting for a taxpayer number, and the topmost tax authority. getChannel loads the
 * declaration through the multi-declare service and climbs to the topmost authority with
 * getParentTaxauthorityById. It then loads the enabled channel row that matches both that
 * authority and the declaration type.
 */
package kd.taxc.tsate.common.util;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * 申报通道、地区、税务机关等公共信息
 */
public class CommonInfoUtil {

    private static final String MODEL3_ENTITY = "tpo_declare_main_tsc";

    private static final String CHANNEL_ENTITY = "tsate_declare_channel";

    /**
     * 申报表所用的申报通道配置：启用的通道中，税务机关含申报表税务机关的最上级机关、申报类型含申报表类型的一条；没有返回 null
     */
    public static DynamicObject getChannel(Long sbbid) {
        if (sbbid == null) {
            return null;
        }
        // A failed, null or empty service result gives null instead of throwing.
        TaxResult<List<DynamicObject>> result = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Collections.singletonList(sbbid));
        if (result == null || !result.isSuccess() || result.getData() == null || result.getData().isEmpty()) {
            return null;
        }
        DynamicObject declare = result.getData().get(0);
        // Declarations of the tpo_declare_main_tsc entity keep their type in templatetype.id; all
        // other entities use the type field.
        String declareType = MODEL3_ENTITY.equals(declare.getDataEntityType().getName())
                ? declare.getString("templatetype.id") : declare.getString("type");
        Long topTaxOfficeId = getParentTaxauthorityById(declare.getLong("taxauthority.id"));
        if (topTaxOfficeId == null || declareType == null) {
            return null;
        }
        // Each condition on a multi-select field matches when the row's selection contains the
        // value, so a single channel row can serve several authorities and several declaration
        // types.
        QFilter filter = new QFilter("enable", "=", "1")
                .and("taxorgancopy.fbasedataid.id", "=", topTaxOfficeId)
                .and("taxtypecopy.fbasedataid.id", "=", declareType);
        // Loading every header field lets callers read any channel setting from the returned
        // object.
        return BusinessDataServiceHelper.loadSingle(CHANNEL_ENTITY, MetadataUtil.getAllFieldString(CHANNEL_ENTITY), filter.toArray());
    }

    /**
     * 纳税人识别号（统一社会信用代码第3至8位为行政区划码）所在地区的地区设置，带 xzqh（行政区划码）；没有返回 null
     */
    public static DynamicObject getAreaInfoByNsrsbh(String nsrsbh) {
        // The length check applies to the trimmed value, so surrounding spaces are tolerated; for
        // example, an 18-character number starting with 91440300 gives xzqh 440300.
        if (nsrsbh == null || nsrsbh.trim().length() != 18) {
            return null;
        }
        String xzqh = nsrsbh.trim().substring(2, 8);
        QFilter filter = new QFilter("baseareanumber", "=", xzqh).and("enable", "=", "1");
        return QueryServiceHelper.queryOne("tsate_areainfo_setting", "id,number,name,baseareanumber as xzqh", filter.toArray());
    }

    /**
     * 沿上级一直找到最上级税务机关；本身即最上级或找不到时返回自身
     */
    public static Long getParentTaxauthorityById(Long taxOfficeId) {
        if (taxOfficeId == null) {
            return null;
        }
        // Example: office 30 with parent 20, where 20 has parent 0, returns 20; if an id in the
        // chain has no row, the last id reached is returned.
        Long current = taxOfficeId;
        // 防止数据成环
        for (int i = 0; i < 64; i++) {
            DynamicObject office = QueryServiceHelper.queryOne("bastax_taxorgan", "id,parent", new QFilter("id", "=", current).toArray());
            if (office == null) {
                return current;
            }
            long parent = office.getLong("parent");
            if (parent == 0L) {
                return current;
            }
            current = parent;
        }
        return current;
    }
}
