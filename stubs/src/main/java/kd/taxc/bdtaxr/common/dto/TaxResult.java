// Stand-in for the sister app's service result DTO: a plain bean (success, code, message, data).
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;

public class TaxResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String code;
    private String message;
    private T data;

    public TaxResult() {
    }

    public TaxResult(T data) {
        this.data = data;
    }

    public TaxResult(boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
