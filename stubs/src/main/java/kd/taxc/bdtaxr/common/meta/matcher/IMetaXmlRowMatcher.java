// Stand-in for the sister app's row matcher interface of the tax-source meta XML.
package kd.taxc.bdtaxr.common.meta.matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.meta.bean.MetaRow;

public interface IMetaXmlRowMatcher {

    /** Index of the bill's entry row that the XML row stands for, or -1. */
    int getEntryMatchRow(DynamicObject billDataDyn, MetaRow metaRow);
}
