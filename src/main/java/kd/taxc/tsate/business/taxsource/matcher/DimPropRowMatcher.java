/*
 * Maps any metadata row to entry index 0 without reading the bill or the row, so the first entry
 * row is always chosen.
 */
package kd.taxc.tsate.business.taxsource.matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.meta.bean.MetaRow;
import kd.taxc.bdtaxr.common.meta.matcher.IMetaXmlRowMatcher;

/**
 * 维度字段
 *  维度属性在各个税源中的位置都是第一个
 * */
public class DimPropRowMatcher implements IMetaXmlRowMatcher {




    @Override
    public int getEntryMatchRow(DynamicObject billDataDyn, MetaRow metaRow) {
        return 0;
    }

}
