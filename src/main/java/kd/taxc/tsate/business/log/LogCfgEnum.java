/*
 * Names the kinds of API log; getName returns the text stored in, and filtered on, the opname
 * column of tsate_api_log.
 */
package kd.taxc.tsate.business.log;

import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

public enum LogCfgEnum {
    SingaporeSubmit("singapore submit", ExecuteTypeEnums.ZLSB),
    DECLARECONFIG_SYNC_FPY("declareconfig sync to fpy", ExecuteTypeEnums.SJYZ),
    ;
    private String name;
    private ExecuteTypeEnums executeType;

    LogCfgEnum(String name, ExecuteTypeEnums executeType) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
