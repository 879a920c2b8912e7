/*
 * Sends HTTP requests with HttpURLConnection and returns the response body decoded as UTF-8. The
 * public doPost and doGet overloads only shape the URL and the body; all of them go through
 * request, which sets timeouts and headers, writes the body, and reads either the normal or the
 * error stream. HTTP error statuses are logged and their body is returned, while I/O failures are
 * logged and rethrown as KDBizException.
 */
package kd.taxc.tsate.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP 请求（UTF-8），返回响应体文本
 */
public class HttpUtil {

    private static final Log LOGGER = LogFactory.getLog(HttpUtil.class);

    /**
     * Milliseconds allowed to establish the connection; the read timeout below limits how long the
     * call waits for response data.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private static final int READ_TIMEOUT = 60000;

    /**
     * POST 原样的请求体（默认按 JSON 发送）
     */
    public static String doPost(String url, Map<String, String> headers, String body) {
        return request("POST", url, headers, body);
    }

    /**
     * POST 参数，按 JSON 请求体发送
     */
    public static String doPost(String url, Map<String, String> headers, Map params) {
        // The map is serialised with fastjson, so a null map is sent as the JSON text null rather
        // than as an empty body.
        return request("POST", url, headers, JSON.toJSONString(params));
    }

    /**
     * GET，参数拼成查询串
     */
    public static String doGet(String url, Map<String, String> headers, Map params) {
        StringBuilder fullUrl = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            // Uses & when the URL already has a query string; for example, p?a=1 with b set to "x
            // y" becomes p?a=1&b=x+y.
            fullUrl.append(url.contains("?") ? "&" : "?");
            boolean first = true;
            for (Object item : params.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (!first) {
                    fullUrl.append("&");
                }
                first = false;
                // Keys and values are URL-encoded as UTF-8, with spaces turned into '+'; a null
                // value gives an empty value such as key=.
                fullUrl.append(encode(String.valueOf(entry.getKey()))).append("=")
                        .append(entry.getValue() == null ? "" : encode(String.valueOf(entry.getValue())));
            }
        }
        return request("GET", fullUrl.toString(), headers, null);
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java runtime must support, so the wrapping exception is not
            // expected in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static String request(String method, String url, Map<String, String> headers, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            // The JSON content type is set only when there is a body, and before the caller's
            // headers, so a caller header with the same name replaces it.
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Headers whose value is null are skipped.
                    if (header.getValue() != null) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                // The output stream is closed right after writing, before the response code is
                // requested.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode blocks until the status line arrives, bounded by the timeouts set
            // above.
            int status = conn.getResponseCode();
            // From status 400 upward the body comes from the error stream, which can be null; read
            // then returns an empty string.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String result = read(in);
            if (status >= 400) {
                LOGGER.error(String.format("http %s %s status %d: %s", method, url, status, result));
            }
            // Error statuses still return normally, so callers must inspect the body themselves.
            return result;
        } catch (IOException e) {
            LOGGER.error(ExceptionUtil.toString(e));
            // Only I/O failures, such as timeouts or refused connections, reach this branch.
            throw new KDBizException(String.format(ResManager.loadKDString("HTTP请求失败：%s", "HttpUtil_0", "taxc-tsate-common"), e.getMessage()));
        } finally {
            if (conn != null) {
                // The connection is released on every path, including after an exception.
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // try-with-resources closes the stream even if reading fails part way.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
