/*
 * Builds the one-line description of a declaration that goes into validation messages: taxpayer
 * name, then tax-period start and end in Chinese date format, then the declaration type name.
 */
package kd.taxc.tsate.business.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.util.DateUtils;

public class ValidateDescrHelper {

    public static String getDeclareDescr(DynamicObject declare) {
        //纳税申报表类型
        String type = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
        //纳税申报表类型名称
        String typeName = DeclareTypeEnum.valueOfCode(type).getName();
        //税款所属期起
        String skssqq = DateUtils.format(declare.getDate("skssqq"), new DateUtils().yyyymmddChinese());
        //税款所属期止
        String skssqz = DateUtils.format(declare.getDate("skssqz"), new DateUtils().yyyymmddChinese());
        //纳税主体名称
        String orgName = declare.getString("nsrmc");
        //%1$s %2$s 至 %3$s %4$s。
        String t = ResManager.loadKDString("%1$s %2$s 至 %3$s %4$s。", "AbstractDeclareValidateService_8", "taxc-tsate-business", new Object[0]);
        // The arguments fill %1$s to %4$s in order, so a record for org A with period start S,
        // period end E and type T reads "A S 至 E T。".
        return String.format(t, orgName, skssqq, skssqz, typeName);
    }
}
