/*
 * Syncs the personal-tax real-name login from the declare configuration to QXY. It then stores the
 * area, tax office, registration number, bm and account id that QXY returns, first registering the
 * company through QxyAccountProcess.saveQyId when it is not yet known.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.company.TsateQxyGsAccountBusiness;
import kd.taxc.tsate.business.process.accountprocess.AbstractGsAccountProcessService;
import kd.taxc.tsate.business.process.context.AccountTaskContext;
import kd.taxc.tsate.msmessage.util.ChannelApiRequest;

/**
 * 企享云个税账号：把个税申报配置的实名账号同步给企享云，保存返回的地区账号、登记序号
 */
public class QxyGsAccountProcess extends AbstractGsAccountProcessService {

    @Override
    protected void channelSyncGsLoginInfo(AccountTaskContext ctx) {
        DynamicObject config = (DynamicObject) ctx.getCustomExtProp(EXTPROP_CACHED_TSATEDECLARECONFIG_DYN);
        Map<String, Object> req = ChannelApiRequest.qxyBody(ctx.getNsrsbh());
        for (String field : "realnameaccount,realnamepassword,declarepassword,logincategory".split(",")) {
            req.put(field, config.getString(field));
        }
        // account repeats realnameaccount, the same way the tax account sync reuses taxmanname.
        req.put("account", config.getString("realnameaccount"));
        // The area code is kept in a variable because it is both sent in the request and saved
        // with the returned account details.
        String area = TsateCompanyInfoBusiness.getQxyAreaCode(ctx.getXzqh());
        req.put("areaCode", area);
        JSONObject rep = (JSONObject) new ChannelApiRequest(ChannelApiRequest.QXY).call("/gsaccount/sync", req, null, ctx.getTaskRecordId());
        String qyId = QxyAccountProcess.saveQyId(ctx.getNsrsbh(), rep.getString("qyId"));
        TsateQxyGsAccountBusiness.saveInfo(qyId, area, ctx.getNsrsbh(), rep.getString("taxOffice"), rep.getString("djxh"),
                rep.getString("bm"), rep.getString("accountId"));
    }
}
