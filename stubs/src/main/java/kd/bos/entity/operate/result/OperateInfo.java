// Stands in for the ERP platform's operation message (stand-in only class): one message.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {

    private final String message;

    public OperateInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
