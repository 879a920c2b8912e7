/*
 * Sends HTTP requests either directly through HttpUtil or through the integration cloud, with the
 * subclass's getIscSwitch choosing the path on each call. On the cloud path, the public post and
 * get methods hand resolved parameters to invokeService. It wraps them with the api code from
 * resolveApiCode, the proxy-adjusted url, the headers and the cookies, serializes this envelope to
 * JSON and dispatches it to a platform micro service, and handleRep then unwraps the reply.
 * Subclasses supply name, the switch and the api code mapping, and may override parameter and
 * cookie resolution.
 */
package kd.taxc.tsate.business.api;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.util.HttpUtil;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;

public abstract class AbstractIscRequest {

    private static Log logger = LogFactory.getLog(AbstractIscRequest.class);

    private static final String KEY_PROXY = "kd_proxy";

    //region 公开方法
    public Object post(String url, Map<String, String> headers, String strParams) {
        // In cloud mode, a body that parses as a JSON object is sent as a parsed object under the
        // body key. Any other string is sent unchanged after the parse failure is logged at info
        // level.
        if (getIscSwitch()) {
            Map<String, Object> paramMap = new HashMap<>();
            boolean checkJson = false;
            try {
                JSON.parseObject(strParams);
                checkJson = true;
            } catch (Exception e) {
                logger.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            if (checkJson) {
                paramMap.put("body", JSON.parseObject(strParams));
            } else {
                paramMap.put("body", strParams);
            }
            return invokeService(url, headers, resolveParamsMap(url, headers, paramMap));
        }
        // In direct mode the raw string is posted without the body wrapper.
        return doHttpUtilPost(url, headers, strParams);
    }

    protected abstract String name();

    protected Object doHttpUtilPost(String url, Map<String, String> headers, Object params) {
        // Only String and Map parameters are supported; anything else, including null, ends in a
        // KDBizException.
        if (params instanceof String) {
            return HttpUtil.doPost(url, headers, (String) params);
        }
        if (params instanceof Map) {
            return HttpUtil.doPost(url, headers, (Map) params);
        }
        throw new KDBizException(ResManager.loadKDString("集成云请求异常-不支持的参数类型。", "AbstractIscRequest_0", "taxc-tsate-mservice", new Object[0]));
    }

    protected Object doHttpUtilGet(String url, Map<String, String> headers, Object params) {
        // GET accepts only Map parameters, so a String body cannot be sent this way.
        if (params instanceof Map) {
            return HttpUtil.doGet(url, headers, (Map) params);
        }
        throw new KDBizException(ResManager.loadKDString("集成云请求异常-不支持的参数类型。", "AbstractIscRequest_0", "taxc-tsate-mservice", new Object[0]));
    }

    public Object post(String url, Map<String, String> headers, Map<String, Object> params) {
        if (getIscSwitch()) {
            return invokeService(url, headers, resolveParamsMap(url, headers, params));
        }
        return doHttpUtilPost(url, headers, params);
    }


    public Object get(String url, Map<String, String> headers, Map<String, Object> params) {
        if (getIscSwitch()) {
            return invokeService(url, headers, resolveParamsMap(url, headers, params));
        }
        return doHttpUtilGet(url, headers, params);
    }
    //endregion

    //region  protected abstract方法

    /**
     * 是否使用集成云
     *
     * @return
     */
    protected abstract boolean getIscSwitch();

    /**
     * 查询当前请求是否走集成云
     *
     * @param key
     * @return
     */
    protected boolean querySwitch(String key) {
        QFilter filter = new QFilter("key", "=", key);
        DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "id,key,value,type", new QFilter[]{filter});
        // The switch is on only when a tsate_param_setting row with this key exists and its value
        // is exactly "on". A missing row or any other value means off.
        if (obj != null && "on".equals(TsateParamSettingUtil.getValue(obj))) {
            return true;
        }
        return false;
    }

    /**
     * 解析集成云api编码
     */
    protected abstract String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params);

    /**
     * 接口参数处理【子类可复写方法】
     */
    public Map<String, Object> resolveParamsMap(String url, Map<String, String> headers, Map<String, Object> params) {
        return params;
    }

    /**
     * cookies值【子类可复写方法】
     */
    protected Map<String, Object> resolveCookiesMap(String url, Map<String, String> headers, Map<String, Object> params) {
        return new HashMap<>(2);
    }
    //endregion

    protected String[] getProxy() {
        QFilter filter = new QFilter("key", "=", KEY_PROXY);
        DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "key,value", new QFilter[]{filter});
        if (obj != null) {
            String proxyStr = TsateParamSettingUtil.getValue(obj);
            // A value such as host:8080 splits into host and 8080, and only the first two parts
            // are used later. A value without a colon, or no row at all, yields null and therefore
            // no proxy.
            if (proxyStr != null && proxyStr.contains(":")) {
                return proxyStr.split(":");
            }
        }
        return null;
    }

    /**
     * 这里实现统一的集成云调用方法
     *
     * @return 返回统一格式数据即可
     */
    public Object invokeService(String url, Map<String, String> headers, Map<String, Object> params) {

        Map<String, Object> inputParams = new HashMap<>(16);
        // The public entry methods already pass params through resolveParamsMap, so an override is
        // applied again here.
        inputParams.put("inputParams", resolveParamsMap(url, headers, params));

        // The api code is resolved from the original url, before any proxy prefix is added. A null
        // code is logged and stops the call with a KDBizException.
        String apiNumber = resolveApiCode(url, headers, params);
        if (apiNumber == null) {
            String e = ResManager.loadKDString("解析apiNumber为空，需要检查请求路径与集成云code映射关系:%1$s", "AbstractIscRequest_1", "taxc-tsate-mservice", new Object[]{url});
            logger.error(e);
            throw new KDBizException(e);
        }
        inputParams.put("apiNumber", apiNumber);
        inputParams.put("caller", "taxc-tsate");
        inputParams.put("enableSingleApiNumber", true);

        // 代理处理
        url = dealIscProxyUrl(url);

        // The request mapping carries the proxy-adjusted url and always declares post, even when
        // the call came from get.
        Map<String, Object> rq = new HashMap<>(16);
        rq.put("url", url);
        rq.put("method", "post");
        rq.put("headers", headers);
        rq.put("cookies", resolveCookiesMap(url, headers, params));
        rq.put("charset", StandardCharsets.UTF_8);
        inputParams.put("requestMapping", rq);

        String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tdm",
                "MicroServiceApiDispatcher", "executeTaxService", new Object[]{SerializationUtils.toJsonString(inputParams)});

        // The dispatcher's JSON reply is mapped onto RequestResult before it is unwrapped.
        RequestResult reqResult = SerializationUtils.fromJsonString(result, RequestResult.class);

        return handleRep(reqResult, apiNumber);
    }

    protected Object handleRep(RequestResult reqResult, String apiNumber) {
        Object data = reqResult.getData();
        // Only data shaped as a map holding a result key is returned. Any other shape is logged
        // together with the whole reply and becomes null, so callers must handle null.
        if (data instanceof Map) {
            Map map = (Map) data;
            if (map.containsKey("result")) {
                return map.get("result");
            }
        }

        logger.error("集成云返回的格式不符合要求:" + JSON.toJSONString(reqResult));
        return null;
    }

    private String dealIscProxyUrl(String url) {

        StringBuilder sb = new StringBuilder(url);
        String[] proxyInfo = getProxy();
        if (proxyInfo != null) {
            // 需要代理，重新拼接url
            int indexOfProtocolEnd = url.indexOf("://");
            if (indexOfProtocolEnd != -1) {
                indexOfProtocolEnd += 3;
            } else {
                indexOfProtocolEnd = 0; // 没有找到"://"时，代理插入到开头
            }
            StringBuilder proxy = new StringBuilder();
            proxy.append(proxyInfo[0]).append(":").append(proxyInfo[1]);
            proxy.append("=>");
            // 在协议之后插入代理前缀
            sb.insert(indexOfProtocolEnd, proxy);
        }
        return sb.toString();
    }

}
