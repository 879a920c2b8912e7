/*
 * Maps a supplier plus execute type to the class name of its IProcess and builds an instance of
 * that class on request. TsateTaskMsgHandler finds an entry with valueOfSupplier, then calls
 * getProcess and action on it.
 */
package kd.taxc.tsate.business.process;

import java.util.Arrays;
import java.util.Optional;

import kd.bos.exception.KDBizException;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * @description 按供应商和执行类型选择处理类
 */
public enum ProcessEnum {

    ZLSB_SINGAPORE(SupplierEnum.SINGPORE, ExecuteTypeEnums.ZLSB, "kd.taxc.tsate.msmessage.service.singpore.service.SingaporeDelcareProcess"),

    TGZHGL_QXY(SupplierEnum.QXY, ExecuteTypeEnums.TGZHGL, "kd.taxc.tsate.msmessage.service.qxy.QxyAccountProcess"),

    RYXXBS_QXY(SupplierEnum.QXY, ExecuteTypeEnums.RYXXBS, "kd.taxc.tsate.msmessage.service.qxy.QxyPersonalGatherProcess"),

    YBSS_QXY(SupplierEnum.QXY, ExecuteTypeEnums.YBSS, "kd.taxc.tsate.msmessage.service.qxy.QxyPersonalYbssProcessService"),

    SHYZ_QXY(SupplierEnum.QXY, ExecuteTypeEnums.SHYZ, "kd.taxc.tsate.msmessage.service.qxy.QxyGsAccountProcess"),

    SYXZ_QXY(SupplierEnum.QXY, ExecuteTypeEnums.SYXXXZ, "kd.taxc.tsate.msmessage.service.qxy.QxyTaxsourceDownloadProcess"),

    BGD_XN(SupplierEnum.XN, ExecuteTypeEnums.CKBGDXZ, "kd.taxc.tsate.msmessage.service.xn.XnGbdProcess")




    ;

    private SupplierEnum supplier;

    private String processClazz;

    private ExecuteTypeEnums executeType;

    ProcessEnum(SupplierEnum supplier, ExecuteTypeEnums executeType, String processClazz) {
        this.supplier = supplier;
        this.executeType = executeType;
        this.processClazz = processClazz;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    /**
     * Each call loads the class by name and creates a fresh instance with its no-argument
     * constructor. Any failure, including a class that is absent or not an IProcess, becomes a
     * KDBizException carrying only the original exception message.
     */
    public IProcess getProcess() {
        try {
            return (IProcess) Class.forName(this.processClazz).newInstance();
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public ExecuteTypeEnums getExecuteType() {
        return executeType;
    }


    /**
     * Returns the first entry whose supplier and execute type both match by identity, or null when
     * none does. For example, QXY with YBSS gives YBSS_QXY, while a null supplier matches no entry
     * and gives null.
     */
    public static ProcessEnum valueOfSupplier(SupplierEnum supplier, ExecuteTypeEnums executeType) {
        Optional<ProcessEnum> op = Arrays.stream(ProcessEnum.values()).filter(item -> {
            return item.getSupplier() == supplier && item.getExecuteType() == executeType;
        }).findFirst();
        return op.isPresent() ? op.get() : null;
    }
}
