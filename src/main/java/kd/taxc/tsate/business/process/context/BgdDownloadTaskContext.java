/*
 * Carries the inputs of a bgd download sub-flow: organization, supplier, task-monitor record, a
 * date type with the ssqq/ssqz range, a jgzt filter and a list of bgd numbers. It also inherits
 * free-form extension properties from ExtPropSupportTaskContext. Callers fill it through setters
 * and can record an ExecuteStatusEnum for the action. Nothing here checks that ssqq precedes ssqz
 * or that the list is non-empty.
 */
package kd.taxc.tsate.business.process.context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

public class BgdDownloadTaskContext extends ExtPropSupportTaskContext {
    private Long orgId;

    private SupplierEnum supplier;

    // 子流程对应的任务监控表ID
    private Long taskRecordId;

    // 税期类型
    private String dateType;

    // 税期起
    private Date ssqq;

    // 税期止
    private Date ssqz;

    // 查询状态
    private String jgzt;

    /**
     * Starts as an empty mutable list, so callers can add numbers through getBgdNos without
     * calling the setter first. setBgdNos swaps in the caller's list by reference, so later
     * changes to that list show up here.
     */
    private List<String> bgdNos = new ArrayList<>(10);

    private ExecuteStatusEnum executeStatusByAction;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public void setSupplier(SupplierEnum supplier) {
        this.supplier = supplier;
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

    public List<String> getBgdNos() {
        return bgdNos;
    }

    public void setBgdNos(List<String> bgdNos) {
        this.bgdNos = bgdNos;
    }

    public ExecuteStatusEnum getExecuteStatusByAction() {
        return executeStatusByAction;
    }

    public void setExecuteStatusByAction(ExecuteStatusEnum executeStatusByAction) {
        this.executeStatusByAction = executeStatusByAction;
    }

    public String getJgzt() {
        return jgzt;
    }

    public void setJgzt(String jgzt) {
        this.jgzt = jgzt;
    }
}
