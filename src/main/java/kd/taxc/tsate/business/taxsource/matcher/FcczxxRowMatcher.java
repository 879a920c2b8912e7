/*
 * Finds the bill sub-table row that one parsed metadata row refers to, in two sub-tables. For
 * "rententryentity" rows the start and end dates must both be equal. For "entryentity" rows the
 * taxdeduction id must be equal. Each lookup returns the first matching zero-based index. It
 * returns -1 for any other key, an absent field, or no match. Bill dates are turned into text with
 * DateUtils.format before comparison, so a match depends on the metadata holding dates in the same
 * text format.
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
 *  匹配房产出租税源信息 的子表行
 * */
public class FcczxxRowMatcher implements IMetaXmlRowMatcher {

    @Override
    public int getEntryMatchRow(DynamicObject billDataDyn, MetaRow metaRow) {
        if( metaRow.getRowEntity().getKey().equals("rententryentity") ){
           return getFcczEntryRowIndex(billDataDyn,metaRow);
        }
        if( metaRow.getRowEntity().getKey().equals("entryentity") ){
            return getFcczJmtzEntryRowIndex(billDataDyn,metaRow);
        }
        return -1;
    }


    /**
     * 出租明细条目匹配
     * @param billDataDyn
     * @param metaRow
     * @return
     */
    private int getFcczEntryRowIndex(DynamicObject billDataDyn, MetaRow metaRow){
        // Reads the collection named by the row's own key, which getEntryMatchRow has already
        // required to be "rententryentity".
        String entityKey= metaRow.getRowEntity().getKey();
        DynamicObjectCollection  entry = billDataDyn.getDynamicObjectCollection(entityKey );
        if( entry==null || entry.size()==0 ){
            return -1;
        }
        MetaField startdate= metaRow.getMetaFieldByProp("startdate");
        MetaField enddate= metaRow.getMetaFieldByProp("enddate");

        // The pair can only be compared when both date fields exist in the metadata, so a missing
        // one gives -1.
        if(startdate==null || enddate==null ){
            return -1;
        }

        for ( int i=0;i< entry.size();i++) {
            //单据的一行
            DynamicObject billEntryRowDyn = entry.get(i);
            Date billStartdate = billEntryRowDyn.getDate("startdate");
            Date billEnddate = billEntryRowDyn.getDate("enddate");

            // A bill row missing either date is skipped, and the search goes on to the next row.
            if( billStartdate==null || billEnddate==null ){
                continue;
            }

            String billStart = DateUtils.format(billStartdate);
            String billEnd = DateUtils.format(billEnddate);

            String xmlStartdate = (String) startdate.getValue();
            String xmlEnddate = (String) enddate.getValue();
            // Both dates must be equal, so a row with the right start but a different end is
            // passed over. A null metadata value makes equals false, so no row matches and -1
            // follows.
            if (billStart.equals(xmlStartdate) && billEnd.equals(xmlEnddate)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 获取减免条目明细的行索引
     * @param billDataDyn
     * @param metaRow
     * @return
     */
    private int getFcczJmtzEntryRowIndex(DynamicObject billDataDyn, MetaRow metaRow){
        MetaField jmxzField= metaRow.getMetaFieldByProp("taxdeduction");

        if( jmxzField!=null ){
            String xmlJmxzId= (String)jmxzField.getValue();
            if (StringUtils.isEmpty(xmlJmxzId)) {
                return -1;
            }
            // This method always scans "entryentity" by that fixed key rather than by the row's
            // key.
            DynamicObjectCollection  entry = billDataDyn.getDynamicObjectCollection("entryentity");
            for ( int i=0;i< entry.size();i++) {
                //单据的一行
                DynamicObject item = entry.get(i);
                Long entryJmxzId= DynamicObjectUtils.getDynamicObjectValue(item,"taxdeduction");
                // The id is compared as text: a Long of 42 matches the metadata string "42".
                if( xmlJmxzId.equals(entryJmxzId.toString() ) ){
                    return i;
                }
            }
        }
        return -1;
    }

}
