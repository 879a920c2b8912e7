/*
 * Holds the inputs of a gather sub-flow: a list of gather ids, a TaxmainDomain, organization,
 * supplier and task-monitor record. It keeps a requested post-task ExecuteStatusEnum together with
 * a flag that only setUpdateTaskStatusByAfterTask raises. That lets callers tell "no status
 * requested" apart from a stored value. It extends TaskContext directly, so it has no extension
 * properties.
 */
package kd.taxc.tsate.business.process.context;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

public class PersonalGatherTaskContext extends TaskContext {
    // 缺征数据明细
    private List<Long> gatherIds = new ArrayList<>(10);

    private TaxmainDomain taxmainData;

    // 组织id
    private Long orgId;

    // 子流程对应的任务监控表ID
    private Long taskRecordId;

    // 创建申报对应的账号提供商
    private SupplierEnum supplier;

    private ExecuteStatusEnum updateTaskStatusByAfterTask;

    public List<Long> getGatherIds() {
        return gatherIds;
    }

    /**
     * The list starts empty and mutable. This setter swaps in the caller's list by reference
     * instead of copying it.
     */
    public void setGatherIds(List<Long> gatherIds) {
        this.gatherIds = gatherIds;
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

    private boolean isUpdateTaskStatusByAfterTask = false;

    public boolean isUpdateTaskStatusByAfterTask() {
        return isUpdateTaskStatusByAfterTask;
    }

    public ExecuteStatusEnum getUpdateTaskStatusByAfterTask() {
        return updateTaskStatusByAfterTask;
    }

    /**
     * Sets the flag even when the argument is null, so the flag shows that this setter ran, not
     * that a status is present.
     */
    public void setUpdateTaskStatusByAfterTask(ExecuteStatusEnum updateTaskStatusByAfterTask) {
        this.isUpdateTaskStatusByAfterTask = true;
        this.updateTaskStatusByAfterTask=updateTaskStatusByAfterTask;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public TaxmainDomain getTaxmainData() {
        return taxmainData;
    }

    public void setTaxmainData(TaxmainDomain taxmainData) {
        this.taxmainData = taxmainData;
    }
}
