/*
 * Holds the state of a declaration sub-flow: sbbid, its template type, task-monitor record,
 * supplier and a map of custom extension parameters. A caller asks for a status write after the
 * task through one of two methods, each raising a flag and storing the target status together. The
 * is... getters let a reader check the flag before using the stored enum. getDeclareType returns
 * declareType when it is non-empty and otherwise looks the type up from the declaration main data
 * by sbbid.
 */
package kd.taxc.tsate.business.process.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;

/**
 * 申报子流程上下文定制
 *
 */
public class DelcareTaskContext extends TaskContext {

    private static final Log logger = LogFactory.getLog(DelcareTaskContext.class);

    private Map<String, Object> customExtParams = new HashMap<>(8);

    /**
     * Both flags start false and become true only through their paired setter. A true flag
     * therefore means the matching status was assigned in the same call, though that status may be
     * null if null was passed.
     */
    private boolean updateDeclareStatusAfterTask=false;

    private boolean updateTaskRecordStatusOnlyAfterTask=false;

    private  DeclareStatusEnum updateDeclareStatusByAfterTask;

    private ExecuteStatusEnum updateTaskStatusByAfterTask;

    private Long sbbid;

    // 申报的模板类型
    private String declareType;

    // 子流程对应的任务监控表ID
    private Long taskRecordId;

    // 创建申报对应的账号提供商
    private SupplierEnum supplier;

    public Long getSbbid() {
        return sbbid;
    }

    public void setSbbid(Long sbbid) {
        this.sbbid = sbbid;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public void setSupplier(SupplierEnum supplier) {
        this.supplier = supplier;
    }

    /**
     * Raises the flag and records the status in one step, so the flag is never true without an
     * assigned status field.
     */
    public void setDeclareStatusDirectAfterTask(DeclareStatusEnum statusEnum) {
        this.updateDeclareStatusAfterTask=true;
        this.updateDeclareStatusByAfterTask=statusEnum;
    }

    public void setTaskRecordtatusOnlyAfterTask(ExecuteStatusEnum statusEnum){
        this.updateTaskRecordStatusOnlyAfterTask=true;
        this.updateTaskStatusByAfterTask=statusEnum;
    }

    public boolean isUpdateTaskRecordStatusOnlyAfterTask() {
        return updateTaskRecordStatusOnlyAfterTask;
    }

    public boolean isUpdateDeclareStatusAfterTask() {
        return updateDeclareStatusAfterTask;
    }

    public DeclareStatusEnum getUpdateDeclareStatusByAfterTask() {
        return updateDeclareStatusByAfterTask;
    }

    public ExecuteStatusEnum getUpdateTaskStatusByAfterTask() {
        return updateTaskStatusByAfterTask;
    }
    public Map<String, Object> getCustomExtParams() {
        return customExtParams;
    }

    /**
     * Merges into the existing map instead of replacing it. Keys already present are overwritten
     * and other keys are kept.
     */
    public void setCustomExtParams(Map<String, Object> customExtParams) {
        this.customExtParams.putAll(customExtParams);
    }

    public String getDeclareType() {
        if (StringUtils.isNotEmpty(declareType)) {
            return declareType;
        } else if (sbbid != null && sbbid != 0L) {
            TaxResult<List<DynamicObject>> r = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Collections.singletonList(this.sbbid));
            // Uses row 0's templatetype.id only when the query reports success with at least one
            // row. For example, a successful query that returns no rows logs sbbid and returns
            // null.
            if (r != null && r.isSuccess() && r.getData().size() > 0) {
                return r.getData().get(0).getString("templatetype.id");
            } else {
                logger.error("未找到申报表的类型，申报表id-{}", this.sbbid);
                return null;
            }
        } else {
            logger.error("未找到申报表的类型，申报表id为空，任务监控id-{}", this.taskRecordId);
            return null;
        }
    }

}
