/*
 * A declaration task message carrying a sbbid, a declaration type and its own action value.
 */
package kd.taxc.tsate.business.msg.msgtype;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 申报消息体
 */
public class TsateDelcareTaskMsg extends TsateTaskMsg {

    /**
     * 申报
     */
    public static final String ACTION_DECLARE = "declare";
    /**
     * 刷新
     */
    public static final String ACTION_REFRSH = "refresh";

    /**
     * 打开网页
     */
    public static final String ACTION_OPENWEBPAGE = "openWeb";

    /**
     * This field shadows the parent's action field. Because getAction and setAction are overridden
     * to use it, the parent's NotNull-annotated action field stays null.
     */
    private String action;

    private Long sbbid;

    private DeclareTypeEnum declareType;

    public DeclareTypeEnum getDeclareType() {
        return declareType;
    }

    public Long getSbbid() {
        return sbbid;
    }

    public void setSbbid(Long sbbid) {
        this.sbbid = sbbid;
    }

    /**
     * The constant is compared first, so a null action gives false instead of throwing.
     */
    public boolean isRefreshAction(){
        return ACTION_REFRSH.equals(action);
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public void setAction(String action) {
        this.action = action;
    }

    public void setDeclareType(DeclareTypeEnum declareType) {
        this.declareType = declareType;
    }
}
