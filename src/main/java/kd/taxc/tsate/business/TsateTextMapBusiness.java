/*
 * Looks up one row of tsate_textmap by channel code, function label and data number, and returns
 * its text.
 */
package kd.taxc.tsate.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 通道文本映射：按通道、分栏、数据来源取映射后的文本
 */
public class TsateTextMapBusiness {

    private static final String META_KEY = "tsate_textmap";

    /**
     * @param supplier 通道
     * @param funcLabelNumber 分栏编码
     * @param dataNumber 数据来源值
     * @return 映射文本，无映射返回null
     */
    public static String getByNumber(SupplierEnum supplier, String funcLabelNumber, String dataNumber) {
        // A null supplier returns null without querying, which callers treat the same as no
        // mapping.
        if (supplier == null) {
            return null;
        }
        QFilter filter = new QFilter("channel", "=", supplier.getCode())
                .and("funclabel", "=", funcLabelNumber)
                .and("datanumber", "=", dataNumber);
        // queryOne returns the text of a single matching row, and duplicates for the same key are
        // not detected.
        DynamicObject textMap = QueryServiceHelper.queryOne(META_KEY, "text", new QFilter[]{filter});
        return textMap == null ? null : textMap.getString("text");
    }
}
