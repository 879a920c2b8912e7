/*
 * Registers a company's tax-bureau login with the QXY channel. The cached declare configuration
 * supplies the credentials. The channel answers with a company id, account id, product list and
 * account status, and each is stored locally. saveQyId is also used by the personal-tax account
 * sync, so both flows create the company record the same way.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.TsateDeclareConfigBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.company.TsateQxyAccountBusiness;
import kd.taxc.tsate.business.process.accountprocess.AbstractAccountProcessService;
import kd.taxc.tsate.business.process.context.AccountTaskContext;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.util.ChannelApiRequest;

/**
 * 企享云托管账号：把申报配置的税局登录信息同步给企享云，保存返回的企业id、账号及绑定产品
 */
public class QxyAccountProcess extends AbstractAccountProcessService {

    @Override
    protected Object channelSyncQsLoginInfo(AccountTaskContext ctx) {
        // Expects the base class to have cached the declare configuration in the context; a
        // missing entry fails at the first getString below.
        DynamicObject config = (DynamicObject) ctx.getCustomExtProp(EXTPROP_CACHED_TSATEDECLARECONFIG_DYN);
        Map<String, Object> req = ChannelApiRequest.qxyBody(ctx.getNsrsbh());
        for (String field : "taxusername,taxpassword,taxmanname,taxmanpassword,taxmansfz,telephone,logintype,dlsf".split(",")) {
            req.put(field, config.getString(field));
        }
        // The channel's account field reuses taxmanname, which is also sent under its own name by
        // the loop above.
        req.put("account", config.getString("taxmanname"));
        req.put("areaCode", TsateCompanyInfoBusiness.getQxyAreaCode(ctx.getXzqh()));
        JSONObject rep = (JSONObject) new ChannelApiRequest(ChannelApiRequest.QXY).call("/account/sync", req, null, ctx.getTaskRecordId());
        // The returned qyId is stored only for a company not yet registered with QXY, but the
        // value passed on is always the one from this response.
        String qyId = saveQyId(ctx.getNsrsbh(), rep.getString("qyId"));
        JSONArray products = rep.getJSONArray("products");
        // A missing products array is passed on as null rather than as an empty list.
        TsateQxyAccountBusiness.addAccountAndProduct(qyId, config.getString("taxmanname"), rep.getString("accountId"),
                ctx.getTsateDeclareConfigId() + "", config.getBoolean("specificsubjectlogin"),
                products == null ? null : products.toJavaList(String.class));
        TsateDeclareConfigBusiness.modifyTsateDeclareConfigAccountStatus(ctx.getTsateDeclareConfigId(), rep.getString("accountStatus"));
        return rep;
    }

    /**
     * 企业在企享云尚无登记时保存其企业id
     */
    static String saveQyId(String nsrsbh, String qyId) {
        if (!TsateCompanyInfoBusiness.hasCompanyInfo(nsrsbh, SupplierEnum.QXY)) {
            DynamicObject company = TsateCompanyInfoBusiness.newCompanyInfo();
            company.set("nsrsbh", nsrsbh);
            company.set("authorizationcode", qyId);
            company.set("declarechannel", SupplierEnum.QXY.getId());
            company.set("channel", SupplierEnum.QXY.getCode());
            TsateCompanyInfoBusiness.savaCompanyInfo(company);
        }
        return qyId;
    }
}
