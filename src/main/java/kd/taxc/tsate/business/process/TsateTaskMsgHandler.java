/*
 * Resolves which supplier channel should run a task message and dispatches the message to the
 * matching IProcess from ProcessEnum. onRecive calls action, which sets the supplier on the
 * message through getSupplier and then looks up the processor by supplier and execute type. The
 * message object itself is changed before the processor receives it: the supplier is always set,
 * and for declarations the declare type may be filled in.
 */
package kd.taxc.tsate.business.process;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.msg.IMsgReciver;
import kd.taxc.tsate.business.msg.msgtype.TsateDelcareTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateTaskMsg;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

public class TsateTaskMsgHandler implements IMsgReciver, IProcess {

    private static final Log logger = LogFactory.getLog(TsateTaskMsgHandler.class);


    @Override
    public boolean onRecive(TsateMsg msg) {
        logger.info("TsateTaskMsgHandler 收到消息：{}", JSON.toJSONString(msg));
        // The TaxResult is discarded, and true is returned whenever action does not throw;
        // exceptions such as a wrong message type propagate to the caller.
        action(msg);
        return true;
    }

    /**
     * 获取供应商
     *
     * @param taskMsg
     * @return
     */
    protected SupplierEnum getSupplier(TsateTaskMsg taskMsg) {
        // A supplier already fixed on the message wins, and no channel lookup happens.
        if(taskMsg.isAssignSupplier()){
            logger.info("任务指定通道-{},任务记录id-{}", taskMsg.getSupplierEnum(), taskMsg.getRecordId());
            return taskMsg.getSupplierEnum();
        }
        Long orgId = null;
        ExecuteTypeEnums executeType = taskMsg.getExecuteTypeEnum();
        DeclareTypeEnum declareType = null;
        if (executeType == ExecuteTypeEnums.ZLSB) {
            // For ZLSB the message must be a TsateDelcareTaskMsg, otherwise this cast throws.
            TsateDelcareTaskMsg declareMsg = (TsateDelcareTaskMsg) taskMsg;
            Long sbbid = declareMsg.getSbbid();
            declareType = declareMsg.getDeclareType();
            if (declareType == null) {
                // The declare main record is queried only when the declare type is missing. Its
                // org and nsrtype then take effect, and the derived type is written back onto the
                // message.
                TaxResult<List<DynamicObject>> r = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Collections.singletonList(sbbid));
                if (r.isSuccess() && r.getData().size() > 0) {
                    String nsrType = r.getData().get(0).getString("nsrtype");
                    orgId = r.getData().get(0).getLong("org.id");
                    declareType = DeclareTypeEnum.valueOfCode(nsrType);
                    declareMsg.setDeclareType(declareType);
                }
            }

        }
        if (orgId == null) {
            orgId = taskMsg.getOrgId();
        }
        // Without an org from either source no channel can be looked up, so the supplier stays
        // null and action finds no processor.
        if (orgId == null) {
            return null;
        }
        List<SupplierEnum> suppliers = TsateChannelBusiness.getChannel(orgId, taskMsg.getExecuteTypeEnum(), declareType);

        // The first channel returned is used.
        return suppliers.size() > 0 ? suppliers.get(0) : null;
    }

    private ExecuteTypeEnums getExecuteType(TsateTaskMsg taskMsg) {
        return taskMsg.getExecuteTypeEnum();
    }


    @Override
    public TaxResult action(TsateMsg msg) {
        if (!(msg instanceof TsateTaskMsg)) {
            throw new KDBizException("wrong message type:" + JSON.toJSONString(msg));
        }
        TsateTaskMsg taskMsg = (TsateTaskMsg) msg;
        SupplierEnum supplier = getSupplier(taskMsg);
        taskMsg.setSupplierEnum(supplier);
        ExecuteTypeEnums type = getExecuteType(taskMsg);
        ProcessEnum processEnum = ProcessEnum.valueOfSupplier(supplier, type);
        if (processEnum == null) {
            String erro = "not support,should choose the correct processor,supplier-%1s,executetype-%2s";
            erro = String.format(erro, supplier, type);
            logger.info(erro);
            // An unsupported supplier and type pair is only logged at info level and yields null
            // rather than a failed result.
            return null;
        }
        return processEnum.getProcess().action(msg);
    }
}
