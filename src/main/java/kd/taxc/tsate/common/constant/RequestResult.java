/*
 * Plain holder for a request's success flag, code, message and payload, with no logic.
 */
package kd.taxc.tsate.common.constant;

/**
 * 集成云请求的统一返回
 */
public class RequestResult {

    private boolean success;

    private String code;

    private String message;

    /**
     * Untyped, so readers must know what the producer stored before casting it.
     */
    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
