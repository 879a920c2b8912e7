/*
 * The base message, which holds a message type annotated NotNull and a map of custom extension
 * parameters.
 */
package kd.taxc.tsate.business.msg.msgtype;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tsate.business.msg.MsgTypeEnum;
import kd.taxc.tsate.business.msg.msgtype.anno.NotNull;

/**
 * 消息内容父类
 */
public class TsateMsg {

    @NotNull
    private MsgTypeEnum msgType;

    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgTypeEnum msgType) {
        this.msgType = msgType;
    }

    /**
     * 自定义扩展参数
     */
    private Map<String, Object> customExtParams = new HashMap<>(8);

    /**
     * Returns the live map, so callers may put entries directly.
     */
    public Map<String, Object> getCustomExtParams() {
        return customExtParams;
    }

    /**
     * Merges into the existing map instead of replacing it. Matching keys take the argument's
     * values, and a null argument throws NullPointerException.
     */
    public void setCustomExtParams(Map<String,Object> customExtParams) {
        this.customExtParams.putAll(customExtParams);
    }
}
