// Stand-in for the remote e-invoice account sync service: keeps the accounts it is sent (by tax
// number and account) and answers errcode "0000", or an error code when a required field is missing.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class AllEleAccountSyncServiceImpl {

    private static final String[] REQUIRED = {"taxNo", "account", "password", "loginType"};

    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();

    public JSONObject syncAccount(JSONObject request) {
        JSONObject reply = new JSONObject();
        JSONArray list = request == null ? null : request.getJSONArray("accountList");
        if (list == null) {
            return error(reply, "accountList");
        }
        for (int i = 0; i < list.size(); i++) {
            for (String field : REQUIRED) {
                String value = list.getJSONObject(i).getString(field);
                if (value == null || value.isEmpty()) {
                    return error(reply, "accountList[" + i + "]." + field);
                }
            }
        }
        synchronized (accounts) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject account = list.getJSONObject(i);
                accounts.put(account.getString("taxNo") + "|" + account.getString("account"), account);
            }
        }
        reply.put("errcode", "0000");
        reply.put("description", "success");
        reply.put("data", list.size());
        return reply;
    }

    /** Stand-in only: the accounts kept so far, by "taxNo|account". */
    public Map<String, JSONObject> getAccounts() {
        synchronized (accounts) {
            return new LinkedHashMap<>(accounts);
        }
    }

    private static JSONObject error(JSONObject reply, String field) {
        reply.put("errcode", "1001");
        reply.put("description", "missing required field " + field);
        return reply;
    }
}
