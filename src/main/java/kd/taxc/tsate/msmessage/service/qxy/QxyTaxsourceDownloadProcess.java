/*
 * Downloads tax-source information from QXY in two phases. channelDownload asks the channel for
 * the given tax-source types and tax type, then records the returned request id as a running
 * download request. channelRefresh fetches that request's result. On success it turns each
 * returned item into a QxyTaxsourceParser bound to the task's organisation, saves them through
 * TaxsourceBusiness, and puts the saved ids into the context under CUSTOMPROP_DOWNLOAD_IDS. The
 * nested parser exposes the response's string fields through the parser interface, converting ids
 * to Long and dates to Date.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.process.context.TaxsourceDownloadTaskContext;
import kd.taxc.tsate.business.process.taxsourceprocess.AbstractTaxsourceDownloadProcessService;
import kd.taxc.tsate.business.taxsource.AbstractTaxsourceParser;
import kd.taxc.tsate.business.taxsource.ITaxsourceParser;
import kd.taxc.tsate.business.taxsource.TaxsourceBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.util.ChannelApiRequest;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * 企享云税源信息下载：下载时提交请求，刷新时取回税源并保存，下载的税源id交给自动比对
 */
public class QxyTaxsourceDownloadProcess extends AbstractTaxsourceDownloadProcessService {

    @Override
    protected Object channelDownload(TaxsourceDownloadTaskContext ctx) {
        Map<String, Object> req = ChannelApiRequest.qxyBody(ctx.getTaxmainData().getNsrsbh(ctx.getOrgId(), TaxationSysEnum.CHAIN_MAINLAND.getId()));
        req.put("taxsourceTypeIds", ctx.getTaxsourceTypeIds());
        req.put("taxTypeId", ctx.getTaxTypeId());
        JSONObject rep = (JSONObject) new ChannelApiRequest(ChannelApiRequest.QXY).call("/taxsource/download", req, null, ctx.getTaskRecordId());
        TsateRequestInfoBusiness.saveRequestId(ctx.getOrgId() + "", rep.getString("requestId"), ctx.getTaskRecordId() + "", null,
                TsateRequestInfoBusiness.TYPE_LSXZ, SupplierEnum.QXY);
        return rep.getString("requestId");
    }

    @Override
    protected Object channelRefresh(TaxsourceDownloadTaskContext ctx) {
        // result sends the stored running request id and writes it back into the response, so the
        // requestId read here is the locally stored one.
        JSONObject rep = new ChannelApiRequest(ChannelApiRequest.QXY).result("/taxsource/result", ctx.getTaskRecordId(), TsateRequestInfoBusiness.TYPE_LSXZ);
        String requestId = rep.getString("requestId");
        ExecuteStatusEnum status = DirectDeclareLogUtils.valueOfCode(rep.getString("status"));
        if (status == ExecuteStatusEnum.SUCCESS) {
            // A SUCCESS response is expected to carry a list array. Each entry is bound by field
            // name, and the organisation is then overwritten with the task's, whatever the item
            // carried.
            List<ITaxsourceParser> parsers = rep.getJSONArray("list").stream().map(item -> {
                QxyTaxsourceParser parser = ((JSONObject) item).toJavaObject(QxyTaxsourceParser.class);
                parser.setOrg(ctx.getOrgId() + "");
                return (ITaxsourceParser) parser;
            }).collect(Collectors.toList());
            // Ids are read back from the saved objects, so they are the stored record ids, in the
            // order saveTaxsourceDyns returns them.
            List<Long> ids = TaxsourceBusiness.saveTaxsourceDyns(parsers).stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            ctx.addCustomExtProp(TaxsourceDownloadTaskContext.CUSTOMPROP_DOWNLOAD_IDS, ids);
        }
        // Saving happens before this block, so an exception while saving leaves the request still
        // marked running.
        if (status != ExecuteStatusEnum.PROCESSING) {
            TsateRequestInfoBusiness.updateStatus(requestId, status);
            ctx.setTaskMsg(rep.getString("message"));
            ctx.setStatusAfterTask(status);
        }
        return rep;
    }

    /**
     * 企享云税源：字段按名取自应答，组织取自任务
     */
    public static class QxyTaxsourceParser extends AbstractTaxsourceParser {

        @Override
        public Long getOrg() {
            return toLong(org);
        }

        @Override
        public String getXzpc() {
            return xzpc;
        }

        @Override
        public String getMainTaxOffice() {
            return maintaxoffice;
        }

        @Override
        public Long getTaxType() {
            return toLong(taxtype);
        }

        @Override
        public Long getTaxSourceType() {
            return toLong(taxsourcetype);
        }

        @Override
        public String getTaxSourceNumber() {
            return taxsourcenumber;
        }

        @Override
        public String getTaxSourceName() {
            return taxsourcename;
        }

        @Override
        public String getKdTaxSourceNumber() {
            return kdtaxsourcenumber;
        }

        @Override
        public Date getTakeDate() {
            // Dates arrive as strings and are parsed on every call through DateUtils.stringToDate.
            return DateUtils.stringToDate(takedate);
        }

        @Override
        public Date getEndDate() {
            return DateUtils.stringToDate(enddate);
        }

        @Override
        public String getBwTag() {
            return bwTag;
        }

        @Override
        public String getOriginBwTag() {
            return originBwTag;
        }

        /**
         * Null or empty strings become null; any other non-numeric text makes Long.valueOf throw
         * NumberFormatException.
         */
        private static Long toLong(String s) {
            return StringUtils.isEmpty(s) ? null : Long.valueOf(s);
        }
    }
}
