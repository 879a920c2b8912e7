/*
 * A report download task message whose constructor fixes the execution type to CKBGDXZ. NotNull
 * annotations tie taskRecordId to the refresh action and orgId to the download action. It also
 * carries a date type, a period range, report numbers and jgZt.
 */
package kd.taxc.tsate.business.msg.msgtype;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.taxc.tsate.business.msg.msgtype.anno.NotNull;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 报告单下载消息体
 */
public class TsateBgdDownloadTaskMsg extends TsateTaskMsg {

    /**
     * This fills the inherited executeTypeEnum, which is annotated NotNull for action "*", on
     * every instance.
     */
    public TsateBgdDownloadTaskMsg() {
        setExecuteTypeEnum(ExecuteTypeEnums.CKBGDXZ);
    }

    public static final String ACTION_DOWNLOAD = "download";
    public static final String ACTION_REFRSH = "refresh";

    /**
     * 主表id
     */
    @NotNull(actionName = ACTION_REFRSH)
    private Long taskRecordId;

    /**
     * 组织id
     */
    @NotNull(actionName = ACTION_DOWNLOAD)
    private Long orgId;

    /**
     * 时间类型
     */
    private String dateType;
    /**
     * 所属时期起
     */
    private Date ssqq;
    /**
     * 所属时期止
     */
    private Date ssqz;
    /**
     * 报告单编号
     */
    private List<String> bgdNos = new ArrayList<>(10);

    private String jgZt;

    /**
     * These accessors override the parent's with this class's own orgId field, so reads through
     * this type see only this field and the parent's orgId stays null.
     */
    @Override
    public Long getOrgId() {
        return orgId;
    }

    @Override
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public Date getSsqq() {
        return ssqq;
    }

    public void setSsqq(Date ssqq) {
        this.ssqq = ssqq;
    }

    public Date getSsqz() {
        return ssqz;
    }

    public void setSsqz(Date ssqz) {
        this.ssqz = ssqz;
    }

    /**
     * Returns the live list, so callers can add numbers directly.
     */
    public List<String> getBgdNos() {
        return bgdNos;
    }

    /**
     * Appends to the existing list instead of replacing it, so setting [A] and then [B] gives [A,
     * B]. A null argument throws NullPointerException.
     */
    public void setBgdNos(List<String> bgdNos) {
        this.bgdNos.addAll(bgdNos);
    }

    public String getJgZt() {
        return jgZt;
    }

    public void setJgZt(String jgZt) {
        this.jgZt = jgZt;
    }
}
