// Stand-in for the remote tax-calculation message service: collects a message (JSON with msgtype,
// businessid and businesstype) and answers its serial number (bwlsh).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

public class MessageService {

    private final Map<String, JSONObject> messages = new LinkedHashMap<>();

    public String collection(String message, Object options) {
        JSONObject msg = JSON.parseObject(message);
        for (String field : new String[]{"msgtype", "businessid", "businesstype"}) {
            if (msg == null || msg.getString(field) == null || msg.getString(field).isEmpty()) {
                throw new KDBizException("message field " + field + " is required");
            }
        }
        String bwlsh = UUID.randomUUID().toString().replace("-", "");
        synchronized (messages) {
            messages.put(bwlsh, msg);
        }
        return bwlsh;
    }

    /** Stand-in only: the collected messages by serial number. */
    public Map<String, JSONObject> getMessages() {
        synchronized (messages) {
            return new LinkedHashMap<>(messages);
        }
    }
}
