/*
 * Warns when a ccxws declaration on the QXY channel has per-occasion (acsb) tax source rows whose
 * period ended more than fifteen days ago. It looks up the channel for this one declaration and,
 * only in that case, queries the tax source rows tied to the declaration id. It collects the tax
 * item names of the overdue rows into a single warning at check level 2. The pass flag is never
 * set here.
 */
package kd.taxc.tsate.business.validator.declare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.validator.bean.DeclareValidateInfo;
import kd.taxc.tsate.business.validator.context.DeclareValidatorContext;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.DateUtils;

public class YhsDeclareValidor extends AbstractDeclareValidator{
    
    /**
     * Template type codes that trigger the check; doValidate compares templatetype.id against this
     * list.
     */
    private List<String> declareTypes = new ArrayList<>(16);//验证的申报类型
    
	public YhsDeclareValidor() {
	    declareTypes.add("ccxws");//财产行为税无税申报表
	}
    
    @Override
    protected DeclareValidateInfo doValidate(DynamicObject declare, DeclareValidatorContext ctx) {
        
        Long sbbid = declare.getLong("id");
        String declareTypeCode = declare.getString("templatetype.id");
        DeclareValidateInfo validateInfo = new DeclareValidateInfo();
        validateInfo.setSbbId(sbbid);
        // The channel map is keyed by declaration id, so the lookup uses sbbid; a supplier other
        // than QXY skips the check.
        Map<Long, SupplierEnum> declareChannels = TsateChannelBusiness.getDeclareChannelByCommonConfig(Collections.singletonList(declare));
        SupplierEnum supplier = declareChannels.get(sbbid);
        if(supplier == SupplierEnum.QXY && declareTypes.contains(declareTypeCode)) {  
            QFilter sbbidFilter = new QFilter("sbbid","=",sbbid);
            QFilter typeFilter = new QFilter("declaretype","=","acsb");
            DynamicObjectCollection colls = QueryServiceHelper.query("tcret_yhs_tax_source_info", "taxitem.number,taxitem.name,skssqz", new QFilter[] {sbbidFilter,typeFilter});
            if(!colls.isEmpty()) {
                // A set, so an item name shared by several overdue rows appears only once in the
                // message.
                Set<String> msgSet = new HashSet<>(); 
                // The cutoff is the end of today minus 15 days. A row whose skssqz is 16 days ago
                // falls before it and is flagged; one 10 days ago is not.
                Date validDate = DateUtils.addDay(DateUtils.getDayLast(new Date()), -15);//日期减15
                for (DynamicObject coll : colls) {
                    Date skssqz = coll.getDate("skssqz");
                    if(validDate.compareTo(skssqz) > 0) {
                        String taxitemName = coll.getString("taxitem.name");
                        msgSet.add(taxitemName);
                    }
                }
                if(!msgSet.isEmpty()) {
                    String msg = String.format(ResManager.loadKDString("%1$s：按次申报的应当自纳税义务发生之日起十五日内申报缴纳税款；超过缴款期限，将加收滞纳金。",
                        "YhsDeclareValidor_0", "taxc-tsate-business"),
                        String.join("、", msgSet));
                    // Level 2 plus a message marks a warning; setPass is not called, so the
                    // declaration can still proceed.
                    validateInfo.setCheckLevel("2");
                    validateInfo.setFailMsg(msg);
                }
            }
        }
        
        return validateInfo;
    }

}
