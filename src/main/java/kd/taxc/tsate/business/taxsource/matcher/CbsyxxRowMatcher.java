/*
 * Finds which row of a bill's "entryentity" sub-table a parsed metadata row refers to, by its
 * taxdeduction id, and returns that row's zero-based index. A metadata row whose entity key is
 * anything else gets -1. So does a row with no taxdeduction field, an empty value, or no equal id.
 */
package kd.taxc.tsate.business.taxsource.matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.meta.bean.MetaField;
import kd.taxc.bdtaxr.common.meta.bean.MetaRow;
import kd.taxc.bdtaxr.common.meta.matcher.IMetaXmlRowMatcher;
import kd.taxc.bdtaxr.common.utils.DynamicObjectUtils;

/**
 *  匹配船舶税源信息 的子表行
 * */
public class CbsyxxRowMatcher implements IMetaXmlRowMatcher {


    @Override
    public int getEntryMatchRow(DynamicObject billDataDyn, MetaRow metaRow) {
        if( metaRow.getRowEntity().getKey().equals("entryentity") ){
            return getjmtzEntryRowIndex(billDataDyn,metaRow);
        }
        return -1;
    }




    /**
     * 获取减免条目明细的行索引
     * @param billDataDyn
     * @param metaRow
     * @return
     */
    private int getjmtzEntryRowIndex(DynamicObject billDataDyn, MetaRow metaRow){
        MetaField jmxzField= metaRow.getMetaFieldByProp("taxdeduction");

        if( jmxzField!=null ){
            String xmlJmxzId= (String)jmxzField.getValue();
            // An empty metadata value could never match, so the method returns before scanning the
            // bill rows.
            if (StringUtils.isEmpty(xmlJmxzId)) {
                return -1;
            }
            DynamicObjectCollection  entry = billDataDyn.getDynamicObjectCollection("entryentity");
            for ( int i=0;i< entry.size();i++) {
                //单据的一行
                DynamicObject item = entry.get(i);
                Long entryJmxzId= DynamicObjectUtils.getDynamicObjectValue(item,"taxdeduction");
                // The metadata value is text and the bill value is a Long, so they are compared as
                // strings: "1001" matches id 1001L. The first equal row wins.
                if( xmlJmxzId.equals(entryJmxzId.toString() ) ){
                    return i;
                }
            }
        }
        return -1;
    }
}
