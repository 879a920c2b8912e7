/*
 * Per-run state for the YBSS subprocess: the declaration id, template type, tax entity, org,
 * period, task record id and supplier. getType fills the template type on demand when no type was
 * set. The last two fields let a later step ask that the task status be overwritten.
 */
package kd.taxc.tsate.business.process.context;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * 个税一表申报子流程上下文
 */
public class PersonalYbssTaskContext extends TaskContext {

    private static final Log logger = LogFactory.getLog(PersonalYbssTaskContext.class);

    // 申报表id
    private String businessId;

    // 申报表的模板类型
    private String type;

    private TaxmainDomain taxmainData;

    // 组织id
    private Long orgId;

    private Date skssqq;

    private Date skssqz;

    // 子流程对应的任务监控表ID
    private Long taskRecordId;

    // 创建申报对应的账号提供商
    private SupplierEnum supplier;

    /**
     * Kept apart from the status value so that an explicit request to set a null status differs
     * from never having been asked.
     */
    private boolean isUpdateTaskStatusByAfterTask = false;

    private ExecuteStatusEnum updateTaskStatusByAfterTask;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    /**
     * 已设置的类型优先，否则按申报表id查询申报表的模板类型
     */
    public String getType() {
        // An explicitly set type wins. A looked-up type is never written back to the field, so
        // each call without one runs the query again.
        if (StringUtils.isNotEmpty(type)) {
            return type;
        }
        // Without a declaration id there is nothing to query, so the method logs the task record
        // id and returns null instead of throwing.
        if (StringUtils.isEmpty(businessId)) {
            logger.error("未找到申报表的类型，申报表id为空，任务监控id-{}", this.taskRecordId);
            return null;
        }
        // Long.parseLong throws NumberFormatException when businessId is not numeric, for example
        // "abc".
        TaxResult<List<DynamicObject>> r = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Collections.singletonList(Long.parseLong(businessId)));
        // Only the first returned row is read. A failed result, a null result or an empty list
        // falls through to the error log and null.
        if (r != null && r.isSuccess() && r.getData().size() > 0) {
            return r.getData().get(0).getString("templatetype.id");
        }
        logger.error("未找到申报表的类型，申报表id-{}", this.businessId);
        return null;
    }

    public void setType(String type) {
        this.type = type;
    }

    public TaxmainDomain getTaxmainData() {
        return taxmainData;
    }

    public void setTaxmainData(TaxmainDomain taxmainData) {
        this.taxmainData = taxmainData;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public void setSupplier(SupplierEnum supplier) {
        this.supplier = supplier;
    }

    public boolean isUpdateTaskStatusByAfterTask() {
        return isUpdateTaskStatusByAfterTask;
    }

    public ExecuteStatusEnum getUpdateTaskStatusByAfterTask() {
        return updateTaskStatusByAfterTask;
    }

    /**
     * 即使传入null也置位
     */
    public void setUpdateTaskStatusByAfterTask(ExecuteStatusEnum updateTaskStatusByAfterTask) {
        // The flag is set even when the argument is null, so a call with null still counts as a
        // request.
        this.isUpdateTaskStatusByAfterTask = true;
        this.updateTaskStatusByAfterTask = updateTaskStatusByAfterTask;
    }
}
