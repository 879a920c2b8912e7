/*
 * Holds the per-account inputs of a sequential sub-flow: organization, supplier, task-monitor
 * record, declare configuration, xzqh and nsrsbh. It also inherits the step and extension-property
 * storage of MultiActionTaskContext. Every field is a plain getter/setter pair with no checks, so
 * each value stays null until a caller sets it.
 */
package kd.taxc.tsate.business.process.context;

import kd.taxc.tsate.common.constant.SupplierEnum;

public class AccountTaskContext extends MultiActionTaskContext {
    // 创建申报对应orgId
    private Long orgId;

    // 创建申报对应的账号提供商
    private SupplierEnum supplier;

    // 子流程对应的任务监控表ID
    private Long taskRecordId;

    // 纳税申报配置id
    private Long tsateDeclareConfigId;

    // 行政区划
    private String xzqh;

    // 纳税人识别码
    public String nsrsbh;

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

    public Long getTsateDeclareConfigId() {
        return tsateDeclareConfigId;
    }

    public void setTsateDeclareConfigId(Long tsateDeclareConfigId) {
        this.tsateDeclareConfigId = tsateDeclareConfigId;
    }

    public String getXzqh() {
        return xzqh;
    }

    public void setXzqh(String xzqh) {
        this.xzqh = xzqh;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    /**
     * nsrsbh is a public field, so it can also be written directly. That write and this setter
     * change the same value, and the last one to run wins.
     */
    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }
}
