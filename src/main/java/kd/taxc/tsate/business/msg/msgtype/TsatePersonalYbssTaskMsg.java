/*
 * Message body for the YBSS task type, carrying the declaration table id and the period start and
 * end dates on top of the fields inherited from TsateTaskMsg.
 */
package kd.taxc.tsate.business.msg.msgtype;

import java.util.Date;

import kd.taxc.tsate.business.msg.msgtype.anno.NotNull;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 个税一表申报消息体
 */
public class TsatePersonalYbssTaskMsg extends TsateTaskMsg {

    public static final String ACTION_DECLARE = "declare";
    public static final String ACTION_VERIFYPERSON = "verifyPerson";

    public TsatePersonalYbssTaskMsg() {
        // Presets the execute type, so a message built this way is YBSS unless the inherited
        // setter is called again later.
        setExecuteTypeEnum(ExecuteTypeEnums.YBSS);
    }

    /**
     * 申报表id
     */
    @NotNull(actionName = {ACTION_DECLARE, ACTION_VERIFYPERSON})
    private String businessId;

    /**
     * 所属期起
     */
    private Date skssqq;

    /**
     * 所属期止
     */
    private Date skssqz;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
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
}
