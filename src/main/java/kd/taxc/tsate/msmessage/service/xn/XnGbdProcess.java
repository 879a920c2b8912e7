/*
 * Downloads export customs declarations from the XN channel for a period, a status and an optional
 * list of declaration numbers. The returned array goes to CmsInputDataHandlerService, and its
 * result sets the task's failure flag, message and execute status.
 */
package kd.taxc.tsate.msmessage.service.xn;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.exportdeclaration.cms.CmsInputDataHandlerService;
import kd.taxc.tsate.business.process.bgdprocess.AbstractBgdProcessService;
import kd.taxc.tsate.business.process.context.BgdDownloadTaskContext;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;
import kd.taxc.tsate.msmessage.util.ChannelApiRequest;

/**
 * 出口报关单下载：按期间和单号向通道查询报关单，转换后保存
 */
public class XnGbdProcess extends AbstractBgdProcessService {

    @Override
    public void channelDownload(BgdDownloadTaskContext ctx) {
        Map<String, Object> req = new HashMap<>(8);
        // Looks up the mainland taxpayer number for this organisation alone; if none is found in
        // the returned map, null is sent.
        req.put("nsrsbh", TsateCommonConfig.getInstance().getNsrsbh(Collections.singletonList(ctx.getOrgId()),
                TaxationSysEnum.CHAIN_MAINLAND.getId()).get(ctx.getOrgId()));
        req.put("dateType", ctx.getDateType());
        req.put("ssqq", ctx.getSsqq());
        req.put("ssqz", ctx.getSsqz());
        req.put("jgzt", ctx.getJgzt());
        req.put("bgdNos", ctx.getBgdNos());
        JSONArray rep = (JSONArray) new ChannelApiRequest(ChannelApiRequest.XN).call("/bgd/query", req, null, ctx.getTaskRecordId());
        ExportDeclarationTaskVo vo = new ExportDeclarationTaskVo();
        vo.setOrgId(ctx.getOrgId());
        vo.setSupplier(ctx.getSupplier());
        vo.setExecuteType(ExecuteTypeEnums.CKBGDXZ);
        // A channel error already throws from call above, so the task status is set here only when
        // the query itself succeeded.
        TaxResult result = new CmsInputDataHandlerService().handle(rep, vo);
        ctx.setTaskFail(!result.isSuccess());
        ctx.setTaskMsg(result.getMessage());
        ctx.setExecuteStatusByAction(result.isSuccess() ? ExecuteStatusEnum.SUCCESS : ExecuteStatusEnum.FAIL);
    }

    /**
     * 刷新即重新查询
     */
    @Override
    public void channelRefresh(BgdDownloadTaskContext ctx) {
        // No request id is kept for this channel, so a refresh repeats the whole query and save.
        channelDownload(ctx);
    }
}
