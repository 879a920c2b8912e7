/*
 * Matches a parsed metadata row to a row of the bill's sub-tables and returns its zero-based
 * index. Rows keyed "bgentryentity" are found by an equal change date "bgdate", formatted through
 * DateUtils.format. Rows keyed "entryentity" are found by an equal taxdeduction id. An unknown
 * key, an absent field, or no equal value gives -1.
 */
package kd.taxc.tsate.business.taxsource.matcher;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.meta.bean.MetaField;
import kd.taxc.bdtaxr.common.meta.bean.MetaRow;
import kd.taxc.bdtaxr.common.meta.matcher.IMetaXmlRowMatcher;
import kd.taxc.bdtaxr.common.utils.DynamicObjectUtils;
import kd.taxc.tsate.common.util.DateUtils;

/**
 *  匹配土地使用税税源信息 的子表行
 * */
public class TdsyxxRowMatcher implements IMetaXmlRowMatcher {


    @Override
    public int getEntryMatchRow(DynamicObject billDataDyn, MetaRow metaRow) {
        if( metaRow.getRowEntity().getKey().equals("bgentryentity") ){
            return getbgtzEntryRowIndex(billDataDyn,metaRow);
        }
        if( metaRow.getRowEntity().getKey().equals("entryentity") ){
            return getjmtzEntryRowIndex(billDataDyn,metaRow);
        }
        return -1;
    }


    /**
     * 变更条目匹配
     * @param billDataDyn
     * @param metaRow
     * @return
     */
    private int getbgtzEntryRowIndex(DynamicObject billDataDyn, MetaRow metaRow){
        String entityKey= metaRow.getRowEntity().getKey();
        // The collection is read by the row's key, already known to be "bgentryentity". If it is
        // null or empty, -1 comes back before any field is read.
        DynamicObjectCollection  entry = billDataDyn.getDynamicObjectCollection( entityKey  );
        if( entry==null || entry.size()==0 ){
            return -1;
        }
        MetaField bgsjField= metaRow.getMetaFieldByProp("bgdate");

        if( bgsjField==null ){
            return -1;
        }
        // The metadata value is cast to String, so it must hold text. A null value ends the search
        // with -1.
        String strV= (String)bgsjField.getValue();
        if( strV==null ){
            return  -1;
        }

        // The position is counted by hand alongside the for-each loop, starting at 0 for the first
        // bill row.
        int rowIndex=0;
        for ( DynamicObject entryRowDyn : entry  ) {
            Date bgsjDate = entryRowDyn.getDate("bgdate");
            String  bgsjDateFormat = DateUtils.format(bgsjDate);
            // The first bill row whose formatted date matches is returned. With two rows on the
            // same date, index 0 wins over index 1.
            if( strV.equals(bgsjDateFormat) ){
                return rowIndex;
            }
            rowIndex++;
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
            // An empty or null taxdeduction value cannot identify a row, so the scan is skipped.
            if (StringUtils.isEmpty(xmlJmxzId)) {
                return -1;
            }
            DynamicObjectCollection  entry = billDataDyn.getDynamicObjectCollection("entryentity");
            for ( int i=0;i< entry.size();i++) {
                //单据的一行
                DynamicObject item = entry.get(i);
                Long entryJmxzId= DynamicObjectUtils.getDynamicObjectValue(item,"taxdeduction");
                // The Long id is turned into text for the comparison: an id of 15 matches "15" and
                // nothing else.
                if( xmlJmxzId.equals(entryJmxzId.toString() ) ){
                    return i;
                }
            }
        }
        return -1;
    }
}
