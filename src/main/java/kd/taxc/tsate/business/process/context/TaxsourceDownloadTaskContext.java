/*
 * Carries the inputs of a tax-source download sub-flow: organization, supplier, tax type, the
 * tax-source type ids to fetch, the TaxmainDomain being downloaded and the task-monitor record. It
 * also inherits extension properties, and CUSTOMPROP_DOWNLOAD_IDS is a shared key for use with
 * them. The status to apply after the download is optional, and whether it is set alone decides
 * needUpdateStatusAfterTask, so no separate flag is kept.
 */
package kd.taxc.tsate.business.process.context;

import java.util.List;

import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * 取数子流程上下文
 *
 */
public class TaxsourceDownloadTaskContext extends ExtPropSupportTaskContext {

    // 下载ID
    public static final String CUSTOMPROP_DOWNLOAD_IDS = "download_taxsourceids";

    // 创建申报对应orgId
    private Long orgId;

    // 创建申报对应的账号提供商
    private SupplierEnum supplier;

    // 取数列表
    private List<Long> taxsourceTypeIds;

    // 税种信息
    private Long taxTypeId;

    // 子流程对应的任务监控表ID
    private Long taskRecordId;

    // 下载的档案
    private TaxmainDomain taxmainData;

    // 下载后要更新的任务执行状态
    private ExecuteStatusEnum statusAfterTask;

    public List<Long> getTaxsourceTypeIds() {
        return taxsourceTypeIds;
    }

    /**
     * taxsourceTypeIds has no default, so its getter returns null until this setter runs. The
     * setter stores the caller's list by reference.
     */
    public void setTaxsourceTypeIds(List<Long> taxsourceTypeIds) {
        this.taxsourceTypeIds = taxsourceTypeIds;
    }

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

    public TaxmainDomain getTaxmainData() {
        return taxmainData;
    }

    public void setTaxmainData(TaxmainDomain taxmainData) {
        this.taxmainData = taxmainData;
    }

    public ExecuteStatusEnum getStatusAfterTask() {
        return statusAfterTask;
    }

    public void setStatusAfterTask(ExecuteStatusEnum statusAfterTask) {
        this.statusAfterTask = statusAfterTask;
    }

    public Long getTaxTypeId() {
        return taxTypeId;
    }

    public void setTaxTypeId(Long taxTypeId) {
        this.taxTypeId = taxTypeId;
    }

    /**
     * Returns true for any non-null status. Calling setStatusAfterTask(null) makes it false again.
     */
    public boolean needUpdateStatusAfterTask() {
        return this.statusAfterTask != null;
    }
}
