/*
 * Declares to the Singapore channel through a web page. Starting a declaration, or the
 * open-web-page action, reads the declaration main form, submits its key fields with the task's
 * declare type, and records the request id as a running declare request. It then yields the page
 * url returned. Refreshing asks for that request's result and maps it onto a declare status.
 */
package kd.taxc.tsate.msmessage.service.singpore.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.log.LogCfgEnum;
import kd.taxc.tsate.business.msg.msgtype.TsateDelcareTaskMsg;
import kd.taxc.tsate.business.process.context.DelcareTaskContext;
import kd.taxc.tsate.business.process.declareprocess.AbstractDeclareProcessService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.msmessage.util.ChannelApiRequest;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 新加坡税局直连申报：提交申报表并返回税局申报页面地址（openWeb），刷新时取回申报结果
 */
public class SingaporeDelcareProcess extends AbstractDeclareProcessService {

    @Override
    public boolean channelStartDelcare(DelcareTaskContext ctx) {
        // The url from openWeb is discarded here; start reports true whenever the submission does
        // not throw.
        openWeb(ctx);
        return true;
    }

    @Override
    public DeclareStatusEnum channelRetriveDelcareStatus(DelcareTaskContext ctx) {
        JSONObject rep = new ChannelApiRequest(ChannelApiRequest.SINGAPORE).result("/declare/result", ctx.getTaskRecordId(), TsateRequestInfoBusiness.TYPE_DECLARE);
        String requestId = rep.getString("requestId");
        ExecuteStatusEnum status = DirectDeclareLogUtils.valueOfCode(rep.getString("status"));
        // Only SUCCESS and FAIL end the wait; for example SUCCESS gives DECLARED. PROCESSING or an
        // unknown code gives null, which leaves the request running and is returned to the caller
        // as is.
        DeclareStatusEnum declareStatus = status == ExecuteStatusEnum.SUCCESS ? DeclareStatusEnum.DECLARED
                : status == ExecuteStatusEnum.FAIL ? DeclareStatusEnum.DECLAREFAILED : null;
        if (declareStatus != null) {
            TsateRequestInfoBusiness.updateStatus(requestId, status);
            ctx.setTaskMsg(rep.getString("message"));
            ctx.setDeclareStatusDirectAfterTask(declareStatus);
        }
        return declareStatus;
    }

    @Override
    protected Object otherAction(DelcareTaskContext ctx, String action) {
        // Any other action goes to the base class unchanged.
        return TsateDelcareTaskMsg.ACTION_OPENWEBPAGE.equals(action) ? openWeb(ctx) : super.otherAction(ctx, action);
    }

    /**
     * 提交申报表，返回税局申报页面地址
     */
    private String openWeb(DelcareTaskContext ctx) {
        DynamicObject declare = DeclarationMainFormBusniess.queryOnByIdThrowEx(ctx.getSbbid());
        Map<String, Object> req = new HashMap<>(8);
        // Values are copied as stored on the form, so their types reach the JSON body unchanged.
        for (String field : "billno,nsrsbh,nsrmc,skssqq,skssqz,bqybtse".split(",")) {
            req.put(field, declare.get(field));
        }
        req.put("sbbid", ctx.getSbbid());
        req.put("declareType", ctx.getDeclareType());
        // Passing LogCfgEnum.SingaporeSubmit makes call write this request and its response to the
        // API log.
        JSONObject rep = (JSONObject) new ChannelApiRequest(ChannelApiRequest.SINGAPORE).call("/declare/submit", req,
                LogCfgEnum.SingaporeSubmit, ctx.getTaskRecordId());
        // The organisation comes from the form's org rather than the task context, and the sbbid
        // is stored as the request's business id.
        TsateRequestInfoBusiness.saveRequestId(declare.getLong("org.id") + "", rep.getString("requestId"), ctx.getTaskRecordId() + "",
                ctx.getSbbid() + "", TsateRequestInfoBusiness.TYPE_DECLARE, SupplierEnum.SINGPORE);
        return rep.getString("url");
    }
}
