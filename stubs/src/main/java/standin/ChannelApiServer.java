// Stands in for the channels' HTTP APIs (QXY, XN, Singapore) that the msmessage processors call.
// One server on 127.0.0.1 and a free port serves every channel's paths. It keeps what it is sent
// and answers from what it holds: accounts, requests, and the tax sources, customs declarations and
// person states a test seeds through seed(kind, key, data).
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class ChannelApiServer {

    /**
     * Paths served, answered as {"code":"0","data":...} or {"code":"1","message":...}. A request's
     * status is "2" (done) unless an "outcome" is seeded under its nsrsbh (or sbbid), e.g.
     * {"status":"3","message":"..."}.
     */
    public static final String[] PATHS = {"/account/sync", "/gsaccount/sync", "/personal/submit", "/personal/result",
            "/personal/verify", "/ybss/declare", "/ybss/verifyPerson", "/taxsource/download", "/taxsource/result",
            "/bgd/query", "/declare/submit", "/declare/result"};

    private final HttpServer server;

    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();

    private final Map<String, Map<String, JSONObject>> held = new ConcurrentHashMap<>();

    private final AtomicLong seq = new AtomicLong(1000);

    private ChannelApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : PATHS) {
            server.createContext(path, this::handle);
        }
    }

    public static ChannelApiServer start() {
        try {
            ChannelApiServer s = new ChannelApiServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Bodies received on a path, oldest first.
     */
    public List<JSONObject> received(String path) {
        return received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>());
    }

    /**
     * Merges data into what the server holds under kind and key, and returns the held object.
     * Kinds and keys: company (nsrsbh: qyId, djxh, taxOffice, bm, products, accountStatus),
     * account / gsaccount (nsrsbh + "/" + account), person (cardno: idvalidstate), taxsource (any
     * key: nsrsbh, taxSourceType, taxSourceNumber, taxSourceName, xzpc, mainTaxOffice, taxType,
     * takeDate, endDate, bwTag), bgd (any key: nsrsbh, bgdno and the declaration's fields), request
     * (requestId), outcome (nsrsbh or sbbid: status, message given to new requests).
     */
    public JSONObject seed(String kind, String key, JSONObject data) {
        JSONObject obj = held.computeIfAbsent(kind, k -> new ConcurrentHashMap<>()).computeIfAbsent(key, k -> new JSONObject());
        obj.putAll(data);
        return obj;
    }

    public JSONObject held(String kind, String key) {
        return held.getOrDefault(kind, new ConcurrentHashMap<>()).get(key);
    }

    private Collection<JSONObject> all(String kind) {
        return held.computeIfAbsent(kind, k -> new ConcurrentHashMap<>()).values();
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            String path = ex.getRequestURI().getPath();
            JSONObject body = JSON.parseObject(read(ex.getRequestBody()));
            body = body == null ? new JSONObject() : body;
            received(path).add(body);
            answer.put("data", answer(path, body));
            answer.put("code", "0");
        } catch (RuntimeException e) {
            answer.put("code", "1");
            answer.put("message", e.getMessage());
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, JSONObject body) {
        switch (path) {
            case "/account/sync":
            case "/gsaccount/sync":
                return account(path.substring(1, path.indexOf('/', 1)), body);
            case "/personal/submit":
                return request(body, "nsrsbh", "bw");
            case "/ybss/declare":
                return request(body, "nsrsbh", "bwlsh", "businessId");
            case "/taxsource/download":
                return request(body, "nsrsbh");
            case "/declare/submit":
                JSONObject r = request(body, "sbbid");
                r.put("url", baseUrl() + "/declare/web/" + r.getString("requestId"));
                return r;
            case "/personal/result":
            case "/declare/result":
                return heldRequest(body);
            case "/taxsource/result":
                JSONObject t = (JSONObject) heldRequest(body).clone();
                JSONArray types = t.getJSONArray("taxsourceTypeIds");
                t.put("list", all("taxsource").stream().filter(s -> t.getString("nsrsbh").equals(s.getString("nsrsbh"))
                        && (types == null || types.stream().map(String::valueOf).anyMatch(id -> id.equals(s.getString("taxSourceType")))))
                        .collect(Collectors.toList()));
                return t;
            case "/personal/verify":
                List<JSONObject> persons = new ArrayList<>();
                for (Object p : require(body, "nsrsbh", "persons").getJSONArray("persons")) {
                    persons.add(seed("person", ((JSONObject) p).getString("cardno"), (JSONObject) p));
                }
                return persons;
            case "/ybss/verifyPerson":
                require(body, "nsrsbh", "businessId");
                return all("request").stream().filter(q -> body.getString("businessId").equals(q.getString("businessId"))).collect(Collectors.toList());
            case "/bgd/query":
                JSONArray nos = require(body, "nsrsbh").getJSONArray("bgdNos");
                return all("bgd").stream().filter(b -> body.getString("nsrsbh").equals(b.getString("nsrsbh"))
                        && (nos == null || nos.isEmpty() || nos.contains(b.getString("bgdno"))))
                        .map(b -> new JSONObject().fluentPut("DecData", b)).collect(Collectors.toList());
            default:
                throw new IllegalArgumentException("not served: " + path);
        }
    }

    /**
     * Keeps the account under nsrsbh and account name, giving the enterprise a qyId and the
     * account an accountId the first time they are seen; answers the accountId with what is held
     * for its enterprise (qyId, and djxh, taxOffice, bm, products, accountStatus where seeded).
     */
    private JSONObject account(String kind, JSONObject body) {
        String nsrsbh = require(body, "nsrsbh", "account").getString("nsrsbh");
        JSONObject company = seed("company", nsrsbh, new JSONObject());
        company.putIfAbsent("qyId", "QY" + seq.incrementAndGet());
        JSONObject account = seed(kind, nsrsbh + "/" + body.getString("account"), body);
        account.putIfAbsent("accountId", String.valueOf(seq.incrementAndGet()));
        return new JSONObject().fluentPutAll(company).fluentPut("accountId", account.getString("accountId"));
    }

    private JSONObject request(JSONObject body, String... required) {
        String requestId = "R" + seq.incrementAndGet();
        JSONObject r = seed("request", requestId, require(body, required));
        r.put("requestId", requestId);
        r.put("status", "2");
        JSONObject outcome = held("outcome", body.getString(body.containsKey("sbbid") ? "sbbid" : "nsrsbh"));
        if (outcome != null) {
            r.putAll(outcome);
        }
        return r;
    }

    private JSONObject heldRequest(JSONObject body) {
        JSONObject r = held("request", require(body, "requestId").getString("requestId"));
        if (r == null) {
            throw new IllegalArgumentException("unknown requestId: " + body.getString("requestId"));
        }
        return r;
    }

    private static JSONObject require(JSONObject body, String... fields) {
        for (String f : fields) {
            Object v = body.get(f);
            if (v == null || "".equals(v)) {
                throw new IllegalArgumentException("missing " + f);
            }
        }
        return body;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
