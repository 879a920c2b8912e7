// Stand-in for the remote tax micro-service API dispatcher (integration service): sends the request
// its input describes (requestMapping url/headers; inputParams.body, else the input params, as the
// JSON body; a "host:port=>" prefix after the protocol is used as HTTP proxy) and answers
// {"success","code","message","data":{"result":<response text>}}.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class MicroServiceApiDispatcher {

    public String executeTaxService(String request) {
        Map<String, Object> reply = new HashMap<>(4);
        try {
            JSONObject input = JSON.parseObject(request);
            JSONObject mapping = input.getJSONObject("requestMapping");
            JSONObject params = input.getJSONObject("inputParams");
            if (mapping == null || mapping.getString("url") == null || input.getString("apiNumber") == null) {
                throw new IllegalArgumentException("apiNumber and requestMapping.url are required");
            }
            Object body = params == null ? null : params.containsKey("body") ? params.get("body") : params;
            Map<String, Object> data = new HashMap<>(2);
            data.put("result", post(mapping.getString("url"), mapping.getJSONObject("headers"), body));
            reply.put("success", true);
            reply.put("code", "200");
            reply.put("data", data);
        } catch (Exception e) {
            reply.put("success", false);
            reply.put("code", "500");
            reply.put("message", e.getMessage());
        }
        return JSON.toJSONString(reply);
    }

    private static String post(String url, Map<String, Object> headers, Object body) throws Exception {
        Proxy proxy = Proxy.NO_PROXY;
        int mark = url.indexOf("=>");
        if (mark > 0) {
            int start = url.indexOf("://") + 3;
            String[] hostPort = url.substring(start, mark).split(":");
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
            url = url.substring(0, start) + url.substring(mark + 2);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (headers != null) {
            headers.forEach((k, v) -> conn.setRequestProperty(k, String.valueOf(v)));
        }
        String text = body == null ? "" : body instanceof String ? (String) body : JSON.toJSONString(body);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            if (status >= 400) {
                throw new IllegalStateException("HTTP " + status + ": " + bytes.toString("UTF-8"));
            }
            return bytes.toString("UTF-8");
        }
    }
}
