/*
 * Reads and deletes sign info records (tsate_sign_info), always matched on their string sbbid
 * field.
 */
package kd.taxc.tsate.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;

public class TsateSignInfoBusiness {

    /**
     * 查询签约最新的信息
     *
     * @param sbbIds 中间表id集合
     * @return {@link DynamicObject[]}
     */
    public static DynamicObject[] queryBySbbidsDescModifytime(List<String> sbbIds) {
        QFilter[] filters = new QFilter[]{
                new QFilter("sbbid", QCP.in, sbbIds)
        };
        return BusinessDataServiceHelper.load("tsate_sign_info", "id,billno,billstatus,creator,modifier,auditor," +
                "auditdate,modifytime,createtime,org,skssqq,skssqz,type,qcstatus,sbbid,sjfkstatus,sjfkxx," +
                "sjfkxx_tag,recordid", filters,"modifytime desc");
    }

    public static DynamicObject[] queryBySbbid(String sbbId) {
        // Unlike the query above, this loads every field and applies no ordering.
        return BusinessDataServiceHelper.load("tsate_sign_info", MetadataUtil.getAllFieldString("tsate_sign_info"), new QFilter[]{new QFilter("sbbid", "=", String.valueOf(sbbId))});
    }

    public static void deleteBySbbid(String sbbId) {
        // Deletes every sign info record with this sbbid, however many there are.
        QFilter qFilter = new QFilter("sbbid", QCP.equals, sbbId);
        DeleteServiceHelper.delete("tsate_sign_info", new QFilter[]{qFilter});
    }
}
