/*
 * A task message that adds a declaration configuration id, plus two action constants for syncing
 * login information.
 */
package kd.taxc.tsate.business.msg.msgtype;

import kd.taxc.tsate.business.msg.msgtype.anno.NotNull;

public class TsateAccountTaskMsg extends TsateTaskMsg {

    /**
     * These values are meant for the inherited action field.
     */
    public static final String ACTION_SYNCQSLOGININFO = "syncQsLoginInfoAction";
    public static final String ACTION_SYNCGSLOGININFO = "syncGsLoginInfoAction";

    /**
     * 申报配置主键
     */
    @NotNull
    private Long tsateDeclareConfigId;

    public Long getTsateDeclareConfigId() {
        return tsateDeclareConfigId;
    }

    public void setTsateDeclareConfigId(Long tsateDeclareConfigId) {
        this.tsateDeclareConfigId = tsateDeclareConfigId;
    }
}
