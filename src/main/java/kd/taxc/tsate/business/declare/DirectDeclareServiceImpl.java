package kd.taxc.tsate.business.declare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.api.IDirectDeclareService;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.declare.validete.helper.DeclareValidateService;
import kd.taxc.tsate.business.msg.msgtype.TsateDelcareTaskMsg;
import kd.taxc.tsate.business.process.IProcess;
import kd.taxc.tsate.business.process.ProcessEnum;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.business.validator.declare.DeclareValidateChain;
import kd.taxc.tsate.business.validator.declare.RectifyDeclareValidor;
import kd.taxc.tsate.business.validator.declare.SpecialLoginValidator;
import kd.taxc.tsate.business.validator.declare.YhsDeclareValidor;
import kd.taxc.tsate.business.validator.declare.ZwyLevyItemsValidator;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JobUtils;

/**
 * @Description 直连服务
 **/
public class DirectDeclareServiceImpl extends TsateBaseDeclareService  implements IDirectDeclareService {

    private static Log LOGGER = LogFactory.getLog(DirectDeclareServiceImpl.class);

    private DynamicObject dealTysbb(DynamicObject declare) {
        return dealTysbb(declare, false);
    }

    /**
     * 当有通用申报表时，分户申报表找到对应的通用申报表
     * @param declare 待合并分户申报表
     * @param isValidate 是否为校验场景，校验时不限制单据状态
     * @return 对应的通用申报表，找不到或渠道不符时返回null
     */
    private DynamicObject dealTysbb(DynamicObject declare, boolean isValidate) {
        // Any failure while looking up the counterpart is logged and turned into null, so the
        // caller then submits the declaration on its own.
        try {
            if (declare == null) {
                return null;
            }
            DynamicObject org = declare.getDynamicObject("org");
            Date skssqq = declare.getDate("skssqq");
            Date skssqz = declare.getDate("skssqz");
            QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
            QFilter billstatusFilter = null;
            // In validation the bill status is not restricted, so unaudited counterparts are found
            // too; otherwise only status "C" qualifies.
            if (!isValidate) {
                billstatusFilter = new QFilter("billstatus", "=", "C");
            }
            QFilter declareTypeQfilter = new QFilter("declaretype", "!=", "0");
            QFilter delcareStatusQfilter = new QFilter("declarestatus", "!=", "declared");
            QFilter typeFilter;
            // The counterpart is always the other general model: a "qtsf_fsstysbb" declaration
            // looks for "qtsf_tysbb", and any other looks for "qtsf_fsstysbb".
            if("qtsf_fsstysbb".equals(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare))) {
                typeFilter = new QFilter("type", "=", "qtsf_tysbb");
            } else {
                typeFilter = new QFilter("type", "=", "qtsf_fsstysbb");
            }
            // The counterpart's tax period must lie inside this declaration's period, for example
            // 01-01..01-31 inside 01-01..03-31.
            QFilter skssqqzFilter = new QFilter("skssqq", ">=", skssqq).and(new QFilter("skssqz", "<=", skssqz));

            DynamicObject tysbDeclare = BusinessDataServiceHelper
                    .loadSingle("tsate_declare_query_list",
                            MetadataUtil.getAllFieldString("tsate_declare_query_list"),
                            new QFilter[]{qFilter,
                                    typeFilter,
                                    skssqqzFilter,
                                    declareTypeQfilter,
                                    billstatusFilter,
                                    delcareStatusQfilter
                            });
            //当找不到通用申报表时
            if (tysbDeclare == null) {
                return null;
            } else {
                //通用申报表渠道不能通过时

                DynamicObject channelObj = CommonInfoUtil.getChannel(tysbDeclare.getLong("id"));
                // A counterpart is only returned when its own declare channel is SZYH; with no
                // channel or another channel, null is returned.
                if(channelObj == null) {
                    return null;
                }
                String channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
                if(!SupplierEnum.SZYH.getCode().equals(channelNumber)) {
                    return null;
                }
            }
            return tysbDeclare;
        } catch (Exception e) {
            LOGGER.info("error msg:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            LOGGER.error(ResManager.loadKDString("合并处理失败","DirectDeclareServiceImpl_0",
                        "taxc-tsate-business", new Object[0]));
            return null;
        }
    }

    /**
     * 申报提交时的校验
     *
     * @param declareIds
     * @return
     */
    @Override
    public List<Map<String, Object>> validateDeclareData(List<Long> declareIds) {
        List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
        Map<Long, String> failMsgs = new HashMap<>(8);
        Map<Long, String> riskMsgs = new HashMap<>(8);
        Map<Long, String> dialogMsgs = new HashMap<>(8);
        Map<Long, String> tipMsgs = new HashMap<>(8);
        //查询不到申报数据 验证组织参数 不通过都返回
        validateOrgSubject(declares, failMsgs);
        // Organisation failures end validation early, so none of the channel, chain, Singapore or
        // dialog checks run for this batch.
        if (failMsgs.size() > 0) {
            return getValidateResult(failMsgs, riskMsgs, dialogMsgs, tipMsgs);
        }
        //获取申报数据对应的渠道
        Map<Long, SupplierEnum> declareChannels = TsateChannelBusiness.getDeclareChannelByData(declares);
        //执行其他校验逻辑
        DeclareValidateService.validateDeclareData(declares, declareChannels, failMsgs, riskMsgs);
        //执行校验逻辑
        DeclareValidateChain validateChain = new DeclareValidateChain();
        validateChain.setValidateDatas(declares);
        validateChain.addValidators(new SpecialLoginValidator());
        validateChain.addValidators(new RectifyDeclareValidor());
        validateChain.addValidators(new ZwyLevyItemsValidator());
        validateChain.addValidators(new YhsDeclareValidor());
        validateChain.executeValidate();
        // putAll replaces any failure message already recorded for the same declaration by the
        // earlier checks.
        failMsgs.putAll(validateChain.genFailMsgFromValidateChain());
        tipMsgs.putAll(validateChain.getTipMsgFromValidateChain());
        //新加坡渠道校验
        validateSpecial(declares, declareChannels, failMsgs);
        //弹窗提示校验
        validateDialog(declares, dialogMsgs);

        return getValidateResult(failMsgs, riskMsgs, dialogMsgs, tipMsgs);
    }

    /**
     * 特殊渠道校验
     *
     * @param declares
     * @param failMsgs
     */
    private void validateSpecial(List<DynamicObject> declares, Map<Long, SupplierEnum> declareChannels, Map<Long, String> failMsgs) {
        // size() counts declarations, not distinct channels, so two Singapore declarations also
        // fail. When it triggers, every declaration in the batch fails, not only the Singapore
        // ones.
        if (declareChannels.values().contains(SupplierEnum.SINGPORE) && declareChannels.size() > 1) {
            for (Long declareId : declareChannels.keySet()) {
                String erro = ResManager.loadKDString("税企直连暂不支持新加坡税局批量申报。",
                        "DirectDeclareServiceImpl_9",
                        "taxc-tsate-business", new Object[0]);
                failMsgs.put(declareId, erro);
            }
        }
    }

    /**
     * 组装API返回的数据
     *
     * @param failMsgs
     * @param riskMsgs
     * @param dialogMsgs
     * @return
     */
    private List<Map<String, Object>> getValidateResult(Map<Long, String> failMsgs, Map<Long, String> riskMsgs, Map<Long, String> dialogMsgs, Map<Long, String> tipMsgs) {
        // Produces one entry per declaration that has at least one message of any kind; flags
        // without a message stay false.
        List<Map<String, Object>> validateInfos = new ArrayList<>(8);
        Set<Long> notifyDeclareId = new HashSet<>(8);
        notifyDeclareId.addAll(failMsgs.keySet());
        notifyDeclareId.addAll(riskMsgs.keySet());
        notifyDeclareId.addAll(dialogMsgs.keySet());
        notifyDeclareId.addAll(tipMsgs.keySet());

        for (Long declareId : notifyDeclareId) {
            Map<String, Object> info = new HashMap<>(8);
            boolean isfail = false;
            boolean isrisk = false;
            boolean isdialog = false;
            boolean istip = false;

            if (failMsgs.containsKey(declareId)) {
                isfail = true;
                info.put("failmsg",removeSeperator(failMsgs.get(declareId)));
            }
            if (riskMsgs.containsKey(declareId)) {
                isrisk = true;
                info.put("riskmsg", removeSeperator(riskMsgs.get(declareId)));
            }
            if (dialogMsgs.containsKey(declareId)) {
                isdialog = true;
                info.put("dialogmsg", removeSeperator(dialogMsgs.get(declareId)));
            }
            if (tipMsgs.containsKey(declareId)) {
                istip = true;
                info.put("tipmsg", removeSeperator(tipMsgs.get(declareId)));
            }
            info.put("isfail", isfail);
            info.put("isrisk", isrisk);
            info.put("isdialog", isdialog);
            info.put("istip",istip);
            info.put("sbbid", declareId);
            validateInfos.add(info);
        }
        return validateInfos;
    }

    private String removeSeperator(String str) {
        // replaceAll takes a regex; the platform separator contains no special characters. Only
        // the platform separator is removed, so on a "\n" system a "\r\n" leaves its "\r".
        return str.replaceAll(System.lineSeparator(),"");
    }

    /**
     * 申报时的弹窗提示
     *
     * @param declares
     * @param dialogMsgs
     */
    private void validateDialog(List<DynamicObject> declares, Map<Long, String> dialogMsgs) {
        List<Long> ids = declares.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        // Declarations with a matching popup entry get a confirmation prompt; it goes into
        // dialogMsgs, not failMsgs, so it does not fail validation.
        List<Long> tobeSetList = TasteDeclarePopupBusiness.querySbbIdsWithPopup(ids);
        Set<Long> tobeSetIds = new HashSet<>(8);
        tobeSetIds.addAll(tobeSetList);
        for (DynamicObject declare : declares) {
            Long declareId = declare.getLong("id");
            if (tobeSetIds.contains(declareId)) {
                StringBuilder dialogMsg = new StringBuilder();
                dialogMsg.append(getDeclareDescr(declare))
                        .append(ResManager.loadKDString(" 未配置税局反馈信息可能导致申报失败，确认继续申报吗？",
                                "DirectDeclareServiceImpl_8",
                                "taxc-tsate-business", new Object[0]));
                dialogMsgs.put(declareId, dialogMsg.toString());
            }
        }
    }

    /**
     * 接口是否支持此操作
     *
     * @param orgIds
     * @return
     */
    @Override
    public boolean support(List<Long> orgIds) {
        // Every organisation is accepted; the list is not inspected.
        return true;
    }

    /**
     * 申报生成任务
     *
     * @param declareIds
     * @return
     */
    @Override
    public List<Map<String, Object>> sendTask(List<Long> declareIds) {
        List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
        Map<Long, SupplierEnum> declareSupplers = TsateChannelBusiness.getDeclareChannelByData(declares);
        List<DynamicObject> tobeSend = new ArrayList<>(8);
        //验证数据
        Map<Long, String> erros = validateSupplierConfig(declares, declareSupplers, tobeSend);
        List<DynamicObject> records = new ArrayList<>(8);
        List<DynamicObject> relationRecords = new ArrayList<>(8);
        Map<Long,Long> relationRecordIds = new HashMap<>(8);
        saveDeclareStatusAndRecord(tobeSend,records,relationRecords,relationRecordIds,declareSupplers,erros);
        //仅有新加坡渠道时不提交异步任务，其余情况提交异步任务
        if (declareSupplers.values().contains(SupplierEnum.SINGPORE) && declareSupplers.size() == 1) {
            Long declareId = tobeSend.get(0).getLong("id");
        } else {
            List<Map<String, Object>> params = getTaskParams(records,relationRecordIds);
            JobUtils.submitJobs(params);
        }
        List<Map<String, Object>> result = new ArrayList<>(8);
        //校验未通过的直接放到结果当中
        for (Map.Entry<Long, String> erro : erros.entrySet()) {
            Long declareId = erro.getKey();
            String erroMsg = erro.getValue();
            result.add(genTaskExecuteInfo(declareId, true, erroMsg, declareSupplers.get(declareId),null));
        }
        for (DynamicObject pass : tobeSend) {
            Long declareId = pass.getLong("id");
            // A declaration whose record could not be made is already among the failures above.
            if (erros.containsKey(declareId)) {
                continue;
            }
            Map<Long,Long> declareRecordMap = new HashMap<>(8);
            for(DynamicObject taskRecordDyn : records) {
                declareRecordMap.put(taskRecordDyn.getLong("sbbid"),taskRecordDyn.getLong("id"));
            }
            result.add(genTaskExecuteInfo(declareId, false, ResManager.loadKDString("成功",
                        "DirectDeclareServiceImpl_7",
                        "taxc-tsate-business", new Object[0]), declareSupplers.get(declareId),declareRecordMap.get(declareId)));
        }
        return result;
    }

    public static List<Map<String, Object>> sendTaskBusines(String sbbid) {
        // The id must be a numeric string; Long.parseLong throws NumberFormatException otherwise.
        return new DirectDeclareServiceImpl().sendTask(Collections.singletonList(Long.parseLong(sbbid)));
    }

    /**
     * 保存申报数据 ，生成申报任务数据
     * @param declares
     * @param records
     * @param relationDeclareIds
     * @param declareSuppliers
     * @param erros 生成任务记录失败的申报表及原因
     */
    private void saveDeclareStatusAndRecord(List<DynamicObject> declares, List<DynamicObject> records, List<DynamicObject> relationRecords, Map<Long, Long> relationDeclareIds, Map<Long, SupplierEnum> declareSuppliers, Map<Long, String> erros) {
        List<DynamicObject> declarsFull = new ArrayList<>(8);
        // Status, method, declarer and declare date are set on the loaded entities; they are
        // persisted only by updateDeclareMainTable at the end.
        for (DynamicObject declare : declares) {
            List<DynamicObject> tysbObjs = new ArrayList<>();
            Long declareId = declare.getLong("id");
            try {
                declare.set("declarestatus", "submitted");
                declare.set("declaremethod", "1");
                declare.set("declarer", RequestContext.get().getUserId());
                declare.set("sbrq", new Date());
                SupplierEnum supplier = declareSuppliers.get(declareId);
                // Combined submission applies only to the two general declaration models on the
                // SZYH channel.
                if(("qtsf_tysbb".equals(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare))
                        || "qtsf_fsstysbb".equals(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare))) && SupplierEnum.SZYH == supplier) {
                    // 查找需要一并提交的对应通用申报表
                    DynamicObject tysbbDeclare = dealTysbb(declare);
                    if (tysbbDeclare != null) {
                        tysbbDeclare.set("declarestatus", "submitted");
                        tysbbDeclare.set("declaretype", "1");
                        tysbbDeclare.set("declarer", RequestContext.get().getUserId());
                        tysbbDeclare.set("sbrq", new Date());
                        tysbObjs.add(tysbbDeclare);
                        // The counterpart's record goes to relationRecords, not records, so it
                        // gets no job of its own; its id travels as "relationid" in the main
                        // declaration's job.
                        DynamicObject tysbRecord = assembleDeclareRecord(tysbbDeclare, "ZLSB");
                        relationRecords.add(tysbRecord);
                        relationDeclareIds.put(declareId, tysbbDeclare.getLong("id"));
                    }                    
                }                
                DynamicObject record = assembleDeclareRecord(declare, "ZLSB");
                records.add(record);
                declarsFull.add(declare);
                declarsFull.addAll(tysbObjs);
            } catch (Exception e) {
                LOGGER.error("invokeBizSerivce error:{}", ExceptionUtil.toString(e));
                erros.put(declareId, ResManager.loadKDString("生成任务记录失败，未提交任务：%s", "DirectDeclareServiceImpl_10", "taxc-tsate-business", e.getMessage()));
            }
        }
        DeclarationMainFormBusniess.updateDeclareMainTable(declarsFull, DeclareOperationEnum.DIRECTDECLARE);
    }

    /**
     * 生成任务参数
     * @param records
     * @return
     */
    private List<Map<String, Object>> getTaskParams(List<DynamicObject> records,Map<Long, Long> declareRelationId) {
        List<Map<String, Object>> params = new ArrayList<>(8);
        for (DynamicObject record : records) {
        	// sbbid is read as a string for businessId and parsed back to a Long for the relation
        	// lookup.
        	String sbbid = record.getString("sbbid");
            Map<String,Object> paramMap = new HashMap<>();
            // The UUID without hyphens gives a 32-character hex message id.
            paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-",""));
            // Source, operation type and key all carry the ZLSB execute type, so every job here is
            // a direct declaration.
            paramMap.put("transrc", ExecuteTypeEnums.ZLSB.getKey());
            paramMap.put("businessId", sbbid);
            paramMap.put("isQuery", false);
            paramMap.put("operationType", ExecuteTypeEnums.ZLSB.getKey());
            Long recordId = record.getLong("id");
            paramMap.put("recordid", recordId);
            paramMap.put("key",ExecuteTypeEnums.ZLSB.getKey());
            paramMap.put("supplier",record.get("channel"));
            // relationid is only present when a counterpart general declaration is submitted with
            // this one.
            if (declareRelationId.containsKey(Long.parseLong(sbbid))) {
            	paramMap.put("relationid", declareRelationId.get(Long.parseLong(sbbid)));
            }
            params.add(paramMap);
        }
        return params;
    }

    /**
     * 直连平台支持的渠道商
     * @return
     */
    @Override
    public Set<SupplierEnum> getSupportSuppliers() {
        // A new mutable set is built on every call.
        Set<SupplierEnum> sets = new HashSet<>(8);
        sets.add(SupplierEnum.YZF);
        sets.add(SupplierEnum.GXSJ);
        sets.add(SupplierEnum.SZYH);
        sets.add(SupplierEnum.CLOUDCC);
        sets.add(SupplierEnum.ZWY);
        sets.add(SupplierEnum.GZDZSJ);
        sets.add(SupplierEnum.HBDZSJ);
        sets.add(SupplierEnum.QXY);
        sets.add(SupplierEnum.SINGPORE);
        return sets;
    }

    public void setDialogStatus(List<Long> declareIds, String status) {
        PoppupStatusEnum statusEnum = PoppupStatusEnum.valueOfCode(status);
        // A code that maps to no popup status leaves the stored statuses unchanged.
        if (statusEnum != null) {
            TasteDeclarePopupBusiness.updatePopupDataStatusBySbbids(declareIds, statusEnum);
        }
    }

    public Map<String, Object> processAction(String action, Long recordId, Long sbbid, String supplierCode,Map<String, Object> params) {
        Map<String, Object> actionResult = new HashMap<>(8);
        TsateDelcareTaskMsg msg = new TsateDelcareTaskMsg();
        msg.setSbbid(sbbid);
        SupplierEnum supplier = SupplierEnum.valueOfCode(supplierCode);
        msg.setSupplierEnum(supplier);
        msg.setRecordId(recordId);
        msg.setAction(action);
        msg.setExecuteTypeEnum(ExecuteTypeEnums.ZLSB);
        // The process is chosen by supplier code together with the ZLSB execute type; its
        // TaxResult is flattened into code, data, message and success.
        IProcess process = ProcessEnum.valueOfSupplier(supplier,ExecuteTypeEnums.ZLSB).getProcess();
        TaxResult taxResult = process.action(msg);
        actionResult.put("code",taxResult.getCode());
        actionResult.put("data",taxResult.getData());
        actionResult.put("message",taxResult.getMessage());
        actionResult.put("success",taxResult.isSuccess());
        return actionResult;
    }
}
