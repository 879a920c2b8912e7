/*
 * Resolves customs declaration field values to system ids: organization, customer, currency,
 * supervision mode, measure unit and goods code. Each lookup returns null for empty input or when
 * no row matches. Unit codes may first be translated through the channel's text mapping.
 */
package kd.taxc.tsate.business.exportdeclaration.cms;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.TsateTextMapBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 报关单字段值到系统基础资料id的映射，查不到时返回null
 */
public class BgdHelper {

    /**
     * 通道计量单位编码在文本映射中的分栏
     */
    private static final String FUNCLABEL_UNIT = "unit";

    /**
     * 境内发货人名称 -> 纳税主体组织
     */
    public static Long getOrgByFirmName(String firmName) {
        if (StringUtils.isEmpty(firmName)) {
            return null;
        }
        // The firm name must equal the tax organization's taxpayer field exactly, and queryOne
        // takes a single matching row.
        DynamicObject taxorg = QueryServiceHelper.queryOne("bastax_taxorg", "org", new QFilter[]{new QFilter("taxpayer", "=", firmName)});
        return taxorg == null ? null : taxorg.getLong("org");
    }

    /**
     * 境外收货人名称 -> 客户
     */
    public static Long getCustomerByName(String name) {
        return getIdBy("bd_customer", "name", name);
    }

    /**
     * 币制编码 -> 币别
     */
    public static Long getCurrency(String code) {
        return getIdBy("bd_currency", "number", code);
    }

    /**
     * 监管方式编码 -> 监管方式
     */
    public static Long getSupervision(String code) {
        return getIdBy("tdm_supervision", "number", code);
    }

    /**
     * 通道的计量单位编码 -> 计量单位，通道编码有文本映射时按映射后的编码查找
     */
    public static Long getUnit(SupplierEnum supplier, String code) {
        if (StringUtils.isEmpty(code)) {
            return null;
        }
        // A null supplier or a code with no mapping yields no text, and the channel code is then
        // used unchanged as the unit number.
        String unitNumber = TsateTextMapBusiness.getByNumber(supplier, FUNCLABEL_UNIT, code);
        return getIdBy("bd_measureunits", "number", StringUtils.isEmpty(unitNumber) ? code : unitNumber);
    }

    /**
     * 商品编码 -> 申报日期当天有效的商品编码
     */
    public static Long getGoods(Date sbrq, String hscode) {
        if (StringUtils.isEmpty(hscode)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("number", "=", hscode));
        // Without a declaration date, only the code number filters the lookup.
        if (sbrq != null) {
            filters.add(new QFilter("startdate", "<=", sbrq));
            // The validity range is inclusive at both ends, and an empty end date counts as
            // open-ended. For example, a code starting before sbrq with no end date matches.
            filters.add(new QFilter("enddate", ">=", sbrq).or(new QFilter("enddate", "is null", null)));
        }
        DynamicObject goods = QueryServiceHelper.queryOne("tdm_hscode", "id", filters.toArray(new QFilter[0]));
        return goods == null ? null : goods.getLong("id");
    }

    private static Long getIdBy(String entity, String field, String value) {
        // Empty values return null without querying.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        DynamicObject dyn = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter(field, "=", value)});
        return dyn == null ? null : dyn.getLong("id");
    }
}
