// Stand-in for the sister app's period-opening download (QCXZ) event.
package kd.taxc.bdtaxr.business.event.tsate.event;

public class TsateQcDownloadEvent extends TsateEvent {

    private Long declareRecordId;
    private String executeMsg;
    private String executeStatus;

    public Long getDeclareRecordId() {
        return declareRecordId;
    }

    public void setDeclareRecordId(Long declareRecordId) {
        this.declareRecordId = declareRecordId;
    }

    public String getExecuteMsg() {
        return executeMsg;
    }

    public void setExecuteMsg(String executeMsg) {
        this.executeMsg = executeMsg;
    }

    public String getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
    }
}
