/*
 * The base for task messages. Its constructor sets the message type to TsateTask, and it carries
 * the execution type, action, record id, org id, action source id and an optional supplier.
 * NotNull annotations mark the execution type and action for every action ("*") and recordId for
 * refresh. Subclasses may override the action and orgId accessors with fields of their own.
 */
package kd.taxc.tsate.business.msg.msgtype;

import kd.taxc.tsate.business.msg.MsgTypeEnum;
import kd.taxc.tsate.business.msg.msgtype.anno.NotNull;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 任务类型的消息
 */
public class TsateTaskMsg extends TsateMsg {

    /**
     * Every subclass gets its type here, and that type selects the thread-pool bus in
     * TsateMsgHelper.
     */
    public TsateTaskMsg() {
        setMsgType(MsgTypeEnum.TsateTask);
    }

    /**
     * 任务的执行类型
     */
    @NotNull(actionName = "*")
    private ExecuteTypeEnums executeTypeEnum;
    /**
     * 任务的接口记录id
     */
    @NotNull(actionName = "refresh")
    private Long recordId;

    /**
     * 税务组织id
     */
    private Long orgId;

    /**
     * 动作来源Id
     */
    private String actionSourceId;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * 是否指定了服务商
     */
    private boolean assignSupplier = false;

    /**
     * This field is written only through setSupplierEnum, which also records whether a supplier
     * was given.
     */
    private SupplierEnum supplierEnum;

    /**
     * 任务的执行动作
     */
    @NotNull(actionName = "*")
    private String action;

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public ExecuteTypeEnums getExecuteTypeEnum() {
        return executeTypeEnum;
    }

    public void setExecuteTypeEnum(ExecuteTypeEnums executeTypeEnum) {
        this.executeTypeEnum = executeTypeEnum;
    }

    public SupplierEnum getSupplierEnum() {
        return supplierEnum;
    }

    /**
     * A non-null supplier sets assignSupplier to true, and nothing resets it. So setting X and
     * then null leaves supplierEnum null while isAssignSupplier stays true.
     */
    public void setSupplierEnum(SupplierEnum supplierEnum) {
        if (supplierEnum != null) {
            this.assignSupplier = true;
        }
        this.supplierEnum = supplierEnum;
    }

    /**
     * Returns false until a non-null supplier has been set.
     */
    public boolean isAssignSupplier() {
        return assignSupplier;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionSourceId() {
        return actionSourceId;
    }

    public void setActionSourceId(String actionSourceId) {
        this.actionSourceId = actionSourceId;
    }

    
    
}
