/*
 * Sends JSON requests to a named channel and unwraps its standard envelope. call builds the url
 * from the channel's configured host and posts the body with app key and secret headers through
 * the inherited post; for QXY in mock mode it takes a mock reply instead. It optionally logs the
 * exchange and returns data only when code is "0". result and qxyBody are helpers the process
 * classes use to poll a stored request and to identify the company.
 */
package kd.taxc.tsate.msmessage.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.tsate.business.api.AbstractIscRequest;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.log.ApiLogService;
import kd.taxc.tsate.business.log.LogCfgEnum;
import kd.taxc.tsate.business.mock.api.QxyApiPathMock;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 通道接口请求。参数设置 {channel}_api_host 为接口地址，{channel}_app_key、{channel}_app_secret 为应用凭证，
 * {channel}_isc_switch 为 on 时走集成云；企享云在 tsate_mock 打开时从 QxyApiPathMock 取应答。
 */
public class ChannelApiRequest extends AbstractIscRequest {

    public static final String QXY = "qxy";

    public static final String XN = "xn";

    public static final String SINGAPORE = "singapore";

    /**
     * Channel name, used as the prefix of every parameter-setting key and of the integration api
     * code.
     */
    private final String channel;

    public ChannelApiRequest(String channel) {
        this.channel = channel;
    }

    @Override
    protected String name() {
        return channel;
    }

    @Override
    protected boolean getIscSwitch() {
        return querySwitch(channel + "_isc_switch");
    }

    /**
     * 集成云api编码：通道加路径，如 qxy_account_sync
     */
    @Override
    protected String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params) {
        return channel + url.substring(url.indexOf('/', url.indexOf("://") + 3)).replace('/', '_');
    }

    /**
     * 调用通道接口，返回应答中的data；应答code不为"0"时抛出异常。logCfg不为空时记录接口日志
     */
    public Object call(String path, Map<String, Object> body, LogCfgEnum logCfg, Long taskRecordId) {
        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        String url = cfg.getPramSettingValue(channel + "_api_host") + path;
        String req = JSON.toJSONString(body);
        String rep;
        // In mock mode no headers are built and nothing is posted, yet the mock reply still goes
        // through the logging and code check below.
        if (QXY.equals(channel) && cfg.tsateMockEnable()) {
            rep = new QxyApiPathMock().getMockInfoPriority(path);
        } else {
            Map<String, String> headers = new HashMap<>(4);
            headers.put("appKey", cfg.getPramSettingValue(channel + "_app_key"));
            headers.put("appSecret", cfg.getPramSettingValue(channel + "_app_secret"));
            Object r = post(url, headers, req);
            // A non-string post result is serialized again so that one parsing path handles both
            // kinds.
            rep = r instanceof String ? (String) r : JSON.toJSONString(r);
        }
        if (logCfg != null) {
            ApiLogService.writeLog(ApiLogService.genLog(logCfg, path, url, req, rep, taskRecordId));
        }
        JSONObject json = JSON.isValidObject(rep) ? JSON.parseObject(rep) : null;
        // A reply that is not a JSON object fails with the raw reply text as the message;
        // otherwise the envelope's message is used.
        if (json == null || !"0".equals(json.getString("code"))) {
            String msg = json == null ? rep : json.getString("message");
            throw new KDBizException(ResManager.loadKDString("通道接口调用失败：%s", "ChannelApiRequest_0", "taxc-tsate-business", msg));
        }
        return json.get("data");
    }

    /**
     * 查询任务记录进行中请求（requestType 类型）的结果；应答中的 requestId 为该请求号
     */
    public JSONObject result(String path, Long taskRecordId, String requestType) {
        String requestId = TsateRequestInfoBusiness.queryOneRequestId(taskRecordId + "", requestType, TsateRequestInfoBusiness.STATUS_RUNNING);
        JSONObject rep = (JSONObject) call(path, Collections.singletonMap("requestId", requestId), null, taskRecordId);
        // The data must be a JSON object for this cast to succeed. Any requestId inside it is
        // overwritten with the stored one, so callers read the id that was polled for.
        rep.put("requestId", requestId);
        return rep;
    }

    /**
     * 企享云请求的企业标识：纳税人识别号及企享云企业id
     */
    public static Map<String, Object> qxyBody(String nsrsbh) {
        Map<String, Object> body = new HashMap<>(16);
        body.put("nsrsbh", nsrsbh);
        body.put("qyId", TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY));
        return body;
    }
}
