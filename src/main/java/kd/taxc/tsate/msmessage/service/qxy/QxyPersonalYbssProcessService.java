/*
 * Runs QXY one-table (ybss) declaration. The start call submits the message serial number and
 * records the request under the task's business id. Any other action name is forwarded as a call
 * to /ybss/<action>, using the same body of taxpayer, business id and tax period.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.PersonalYbssTaskContext;
import kd.taxc.tsate.business.process.personalybssprocess.AbstractPesonalYbssProcessService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.msmessage.util.ChannelApiRequest;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 企享云一表申报：提交申报报文流水号，其他动作（如 verifyPerson）按动作名调用通道接口
 */
public class QxyPersonalYbssProcessService extends AbstractPesonalYbssProcessService {

    @Override
    public Object channelStartDelcare(PersonalYbssTaskContext ctx) {
        Map<String, Object> req = body(ctx);
        req.put("bwlsh", getBw(ctx));
        JSONObject rep = (JSONObject) new ChannelApiRequest(ChannelApiRequest.QXY).call("/ybss/declare", req, null, ctx.getTaskRecordId());
        String requestId = rep.getString("requestId");
        // The business id is stored alongside the request, whereas the personnel submission stores
        // null here.
        TsateRequestInfoBusiness.saveRequestId(ctx.getOrgId() + "", requestId, ctx.getTaskRecordId() + "", ctx.getBusinessId(),
                TsateRequestInfoBusiness.TYPE_YBSS, SupplierEnum.QXY);
        ExecuteStatusEnum status = DirectDeclareLogUtils.valueOfCode(rep.getString("status"));
        // The submit response may already carry a final status, and only then is the request
        // record closed. The task message and status are set either way, even while PROCESSING.
        if (status != ExecuteStatusEnum.PROCESSING) {
            TsateRequestInfoBusiness.updateStatus(requestId, status);
        }
        ctx.setTaskMsg(rep.getString("message"));
        ctx.setUpdateTaskStatusByAfterTask(status);
        return requestId;
    }

    @Override
    protected Action otherAction(PersonalYbssTaskContext ctx, String action) {
        return new Action() {
            @Override
            protected Object doAction() {
                // The action name is appended to the path unchanged, so verifyPerson calls
                // /ybss/verifyPerson; the body is rebuilt each time the action runs.
                return new ChannelApiRequest(ChannelApiRequest.QXY).call("/ybss/" + action, body(ctx), null, ctx.getTaskRecordId());
            }
        };
    }

    private static Map<String, Object> body(PersonalYbssTaskContext ctx) {
        Map<String, Object> req = ChannelApiRequest.qxyBody(ctx.getTaxmainData().getNsrsbh(ctx.getOrgId(), TaxationSysEnum.CHAIN_MAINLAND.getId()));
        req.put("businessId", ctx.getBusinessId());
        req.put("skssqq", ctx.getSkssqq());
        req.put("skssqz", ctx.getSkssqz());
        return req;
    }
}
