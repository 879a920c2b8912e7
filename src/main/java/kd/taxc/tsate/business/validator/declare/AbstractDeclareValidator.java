/*
 * Template for declaration validators. validate runs before, then doValidate on each record not
 * already failed in the shared context, then after, and returns only the new results for the chain
 * to merge into the context. Subclasses implement doValidate and can use formateValidateDescr to
 * put a record description into their messages.
 */
package kd.taxc.tsate.business.validator.declare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.validator.ValidateDescrHelper;
import kd.taxc.tsate.business.validator.bean.DeclareValidateInfo;
import kd.taxc.tsate.business.validator.context.DeclareValidatorContext;

public abstract class AbstractDeclareValidator implements IDeclareValidator {

    /**
     * 校验之前的操作
     * @param sbbDyns
     * @param ctx
     */
    protected void before(List<DynamicObject> sbbDyns, DeclareValidatorContext ctx){

    }

    /**
     * 校验之后的操作
     * @param sbbDyns
     * @param ctx
     */
    protected void after(List<DynamicObject> sbbDyns, DeclareValidatorContext ctx){

    }

    /**
     * 执行具体校验方法
     * @param sbbDyn
     * @param ctx
     * @return
     */
    protected abstract DeclareValidateInfo doValidate(DynamicObject sbbDyn, DeclareValidatorContext ctx);

    @Override
    public List<DeclareValidateInfo> validate(List<DynamicObject> sbbDyns, DeclareValidatorContext ctx) {
        before(sbbDyns, ctx);

        List<DeclareValidateInfo> validateInfos = new ArrayList<>(10);
        for (DynamicObject sbbDyn : sbbDyns) {
            DeclareValidateInfo info = ctx.getValidateResult(sbbDyn.getLong("id"));
            // A record already marked failed, at any check level, gets no new result, so its
            // earlier failure stays in the context.
            if (info != null && !info.isPass()) {
                //跳过未通过的数据
                continue;
            }
            DeclareValidateInfo validateInfo = doValidate(sbbDyn, ctx);
            validateInfos.add(validateInfo);
        }

        after(sbbDyns, ctx);
        return validateInfos;
    }


    /**
     * 格式化描述
     * @param declareDataDyn
     * @param validateDescr
     * @return
     */
    protected String formateValidateDescr(DynamicObject declareDataDyn, String validateDescr) {
        // validateDescr must hold one %s; for example "%s is invalid" becomes the
        // ValidateDescrHelper description followed by " is invalid".
        return String.format(validateDescr, ValidateDescrHelper.getDeclareDescr(declareDataDyn));
    }
}
