/*
 * Drives QXY personnel-information submission in three steps. channelStartDelcare submits the
 * message and records the returned request id as a running declare request for the task.
 * channelRetriveDelcareStatus later asks for that request's result and, on success, marks every
 * gathered person as submitted. channelSyncPersonStatusAction sends the persons' card numbers for
 * identity verification and writes back the states returned. Both helpers read the task context:
 * one resolves the mainland taxpayer number, the other loads the personnel rows named by the
 * gather ids.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.process.context.PersonalGatherTaskContext;
import kd.taxc.tsate.business.process.personalgatherprocess.AbstractPesonalGatherProcessService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.msmessage.util.ChannelApiRequest;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 企享云人员信息报送：提交报文、查询报送结果、提交身份信息验证
 */
public class QxyPersonalGatherProcess extends AbstractPesonalGatherProcessService {

    @Override
    public Object channelStartDelcare(PersonalGatherTaskContext ctx) {
        Map<String, Object> req = ChannelApiRequest.qxyBody(nsrsbh(ctx));
        req.put("bw", getBw(ctx));
        JSONObject rep = (JSONObject) new ChannelApiRequest(ChannelApiRequest.QXY).call("/personal/submit", req, null, ctx.getTaskRecordId());
        // Saving the request id under the task record id is what lets the later result call find
        // it; no business id is stored for this request.
        TsateRequestInfoBusiness.saveRequestId(ctx.getOrgId() + "", rep.getString("requestId"), ctx.getTaskRecordId() + "", null,
                TsateRequestInfoBusiness.TYPE_DECLARE, SupplierEnum.QXY);
        return rep.getString("requestId");
    }

    @Override
    public Object channelRetriveDelcareStatus(PersonalGatherTaskContext ctx) {
        JSONObject rep = new ChannelApiRequest(ChannelApiRequest.QXY).result("/personal/result", ctx.getTaskRecordId(), TsateRequestInfoBusiness.TYPE_DECLARE);
        String requestId = rep.getString("requestId");
        ExecuteStatusEnum status = DirectDeclareLogUtils.valueOfCode(rep.getString("status"));
        // While the channel reports PROCESSING nothing is updated, so the task can poll again; an
        // unknown status code maps to null, which also passes this check.
        if (status != ExecuteStatusEnum.PROCESSING) {
            TsateRequestInfoBusiness.updateStatus(requestId, status);
            ctx.setTaskMsg(rep.getString("message"));
            ctx.setUpdateTaskStatusByAfterTask(status);
        }
        if (status == ExecuteStatusEnum.SUCCESS) {
            DynamicObject[] persons = loadPersons(ctx);
            for (DynamicObject person : persons) {
                // Every loaded person gets the SUCCESS code; per-person results in the response
                // are not consulted.
                person.set("submissionstate", status.getCode());
            }
            SaveServiceHelper.update(persons);
        }
        return rep;
    }

    @Override
    public Object channelSyncPersonStatusAction(PersonalGatherTaskContext ctx) {
        DynamicObject[] persons = loadPersons(ctx);
        Map<String, Object> req = ChannelApiRequest.qxyBody(nsrsbh(ctx));
        req.put("persons", Arrays.stream(persons).map(p -> Collections.singletonMap("cardno", p.getString("cardno"))).collect(Collectors.toList()));
        JSONArray rep = (JSONArray) new ChannelApiRequest(ChannelApiRequest.QXY).call("/personal/verify", req, null, ctx.getTaskRecordId());
        // Entries without idvalidstate are dropped, and when a card number repeats the later entry
        // wins. For example, [{cardno:A,idvalidstate:1},{cardno:A,idvalidstate:2},{cardno:B}]
        // gives {A=2}.
        Map<String, String> states = rep.stream().map(o -> (JSONObject) o).filter(o -> o.getString("idvalidstate") != null)
                .collect(Collectors.toMap(o -> o.getString("cardno"), o -> o.getString("idvalidstate"), (a, b) -> b));
        for (DynamicObject person : persons) {
            // Persons absent from the response keep their current state, so a partial answer never
            // blanks existing values.
            person.set("idvalidstate", states.getOrDefault(person.getString("cardno"), person.getString("idvalidstate")));
        }
        SaveServiceHelper.update(persons);
        return rep;
    }

    private static String nsrsbh(PersonalGatherTaskContext ctx) {
        return ctx.getTaxmainData().getNsrsbh(ctx.getOrgId(), TaxationSysEnum.CHAIN_MAINLAND.getId());
    }

    private static DynamicObject[] loadPersons(PersonalGatherTaskContext ctx) {
        return BusinessDataServiceHelper.load("tiit_gather_personnel", "id,cardno,idvalidstate,submissionstate",
                new QFilter[]{new QFilter("id", "in", ctx.getGatherIds())});
    }
}
