/*
 * Writes payment voucher numbers from a checklist's detail rows back through
 * DeclarePayServiceHelper, and queues data download jobs for declare records still in PROCESSING
 * state. The write-back loads the header, checks every row, sends all passing rows in one
 * setElectrictaxnoAndYspzno call, and stores the outcome on a declare record created before the
 * work starts. The row checks share one map, commonMap, with the caller: a failing check leaves
 * its message under ERROR_MSG, and the caller removes it when it appends to the error text. Both
 * send methods load matching records, fetch channel config for all their orgs in one call, then
 * build and submit one job per record.
 */
package kd.taxc.tsate.business.checklist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclarePayServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JobUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CheckListDownloadedDataBusiness {
    private static Log logger = LogFactory.getLog(CheckListDownloadedDataBusiness.class);
    /**
     * Key under which a failing check leaves its message in commonMap. It is removed as soon as it
     * is read, so the next row's copy of commonMap never carries an old message.
     */
    private static final String ERROR_MSG = "eroMsg";
    /**
     * Key for the org name in commonMap. The name is copied into every passing row's map and also
     * starts each failure line.
     */
    private static final String ORG_NAME="orgname";
    /**
     * 通过主表数据反写电子税票号和应税凭证号
     * @param id
     */
    public static void reverseElectrictaxnoAndYspznoById(Long id,SupplierEnum supplier) {
        DynamicObject payInfo = TsateDeclareChecklistBusiness.getById(id);
        if(payInfo==null){
            throw new KDBizException(ResManager.loadKDString("未找到对应数据，请确认。", "CheckListDownloadedDataBusiness_0",
                    "taxc-tsate-business", new Object[0]));
        }
        // Detail rows sit under "checklist". An empty collection throws before any declare record
        // is created, so nothing is logged for that call.
        DynamicObjectCollection payInfos = payInfo.getDynamicObjectCollection("checklist");
        if (CollectionUtils.isEmpty(payInfos)) {
            throw new KDBizException(ResManager.loadKDString("未找到对应详细数据，请确认。", "CheckListDownloadedDataBusiness_1",
                    "taxc-tsate-business", new Object[0]));
        }
        long orgId = payInfo.getLong("org.id");
        // Created before the try so both the success path and the catch can update it. Status
        // starts at FAIL, so the catch writes FAIL.
        DynamicObject record = TsateDeclareRecordBusiness.assembleDeclareRecord(orgId+"", ExecuteTypeEnums.JKPZFX, supplier);
        ExecuteStatusEnum status = ExecuteStatusEnum.FAIL;
        try {
            // Holds org id and org name, copied into each passing row's map. It is also the
            // scratch slot for ERROR_MSG.
            Map<String, Object> commonMap = new HashMap<>(16);
            commonMap.put("org", orgId);
            commonMap.put(ORG_NAME,payInfo.getString("org.name"));
            StringBuilder errorMessage = new StringBuilder();
            List<Map<String, Object>> payInfoList = new ArrayList<>(16);
            // A failing row does not stop the loop. Every row is checked, and each failure adds
            // one line to errorMessage.
            for (DynamicObject info : payInfos) {
                validatePaidInfoAndAddData(info, errorMessage, payInfoList, commonMap);
            }
            // The service is called only when at least one row passed. If none passed, the row
            // errors alone decide the status.
            if (CollectionUtils.isNotEmpty(payInfoList)) {
                TaxResult<Map<String, Object>> result = DeclarePayServiceHelper.setElectrictaxnoAndYspzno(payInfoList);
                if (!result.isSuccess()) {
                    errorMessage.append(result.getMessage());
                }
            }
            // SUCCESS needs no failing row and a successful service call. Example: of 3 rows, 1
            // lacks both numbers; the other 2 are still sent, but the record ends FAIL with one
            // error line.
            if (StringUtils.isBlank(errorMessage.toString())) {
                status = ExecuteStatusEnum.SUCCESS;
            }
            TsateDeclareRecordBusiness.updateRecord(record.getLong("id"), errorMessage.toString(), "",  status);
        }catch (Exception e){
            // The record gets a generic message, and the exception is then rethrown with its text
            // wrapped in a KDBizException.
            TsateDeclareRecordBusiness.updateRecord(record.getLong("id"),
                    ResManager.loadKDString("进行缴款数据反写时出现异常。", "CheckListDownloadedDataBusiness_2", "taxc-tsate-business", new Object[0]), "",  status);
            throw new KDBizException(ResManager.loadKDString("进行缴款数据反写时出现异常：%s。", "CheckListDownloadedDataBusiness_3", "taxc-tsate-business", new Object[]{ExceptionUtil.toString(e)}));
        }
    }

    /**
     * Reads the tax period dates, the zsxm and zspm ids and the two voucher numbers from one row.
     * Passing rows become a map in payInfoList; failing rows become a line in errorMessage. Field
     * keys are built through MetadataUtil.slipNumber for both the reads and the map keys, so the
     * service receives the same keys that were read.
     */
    private static void validatePaidInfoAndAddData(DynamicObject info, StringBuilder errorMessage, List<Map<String, Object>> payInfoList, Map<String, Object> commonMap) {
        Date skssqq = info.getDate(MetadataUtil.slipNumber("checklist.skssqq"));
        Date skssqz = info.getDate(MetadataUtil.slipNumber("checklist.skssqz"));
        Long zsxm = info.getLong("zsxm.id");
        Long zspm = info.getLong("zspm.id");
        String yzpzxh = info.getString(MetadataUtil.slipNumber("checklist.yzpzxh"));
        String dzsph = info.getString(MetadataUtil.slipNumber("checklist.dzsph"));
        // The && chain stops at the first failing check, so only that check writes ERROR_MSG. The
        // checks run in this order: voucher numbers, then tax period, then zsxm and zspm.
        if (validatePzNo(yzpzxh, dzsph, commonMap) && validateTaxPeriod(skssqq, skssqz, commonMap) && validateZsxmAndZspm(zsxm, zspm, commonMap)) {
            Map<String, Object> infoMap = new HashMap<>(16);
            // Copies org and orgname. ERROR_MSG is absent here because any earlier failure removed
            // it.
            infoMap.putAll(commonMap);
            infoMap.put("id", info.getLong("id"));
            infoMap.put(MetadataUtil.slipNumber("checklist.skssqq"), skssqq);
            infoMap.put(MetadataUtil.slipNumber("checklist.skssqz"), skssqz);
            infoMap.put(MetadataUtil.slipNumber("checklist.zsxm"), zsxm);
            infoMap.put(MetadataUtil.slipNumber("checklist.zspm"), zspm);
            infoMap.put(MetadataUtil.slipNumber("checklist.yzpzxh"), yzpzxh);
            infoMap.put(MetadataUtil.slipNumber("checklist.dzsph"), dzsph);
            payInfoList.add(infoMap);
        } else {
            String prefixMsg=ResManager.loadKDString("凭证反写失败：", "CheckListDownloadedDataBusiness_4", "taxc-tsate-business", new Object[0]);
            // The line is org name, then the row's sbsx value, then the prefix, then the check's
            // message. remove both reads the message and clears it for the next row.
            errorMessage.append(commonMap.get(ORG_NAME)).append(info.getString(MetadataUtil.slipNumber("checklist.sbsx")))
                    .append(prefixMsg).append(commonMap.remove(ERROR_MSG)).append(System.lineSeparator());
        }
    }

    /**
     * Fails only when both ids are null or 0. Example: zsxm=5 with zspm=0 passes.
     */
    private static boolean validateZsxmAndZspm(Long zsxm, Long zspm, Map<String, Object> commonMap) {
        if ((zsxm == null || zsxm == 0) && (zspm == null || zspm == 0)) {
            commonMap.put(ERROR_MSG, ResManager.loadKDString("缴款结果信息中征收项目、征收品目为空，请填写对应的征收项目和征收品目。", "CheckListDownloadedDataBusiness_5", "taxc-tsate-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Both period dates must be present. One missing date is enough to fail.
     */
    private static boolean validateTaxPeriod(Date skssqq, Date skssqz, Map<String, Object> commonMap) {
        if (skssqq == null || skssqz == null) {
            commonMap.put(ERROR_MSG, ResManager.loadKDString("缴款结果信息中所属税期起止不完整。", "CheckListDownloadedDataBusiness_6", "taxc-tsate-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * At least one of the two numbers must be non-blank. Whitespace-only counts as blank.
     */
    private static boolean validatePzNo(String yzpzxh, String dzsph, Map<String, Object> commonMap) {
        if (StringUtils.isBlank(yzpzxh) && StringUtils.isBlank(dzsph)) {
            commonMap.put(ERROR_MSG, ResManager.loadKDString("缴款结果信息中电子税票号、应税凭证号为空。", "CheckListDownloadedDataBusiness_7", "taxc-tsate-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 提交申报清册下载任务
     */
    public static void sendDownloadQxySbqcMsg(){
        // Selects records in PROCESSING whose channel number is "1" or "8" and whose task type is
        // SBQC.
        DynamicObject[] executerecords =
                BusinessDataServiceHelper.load("tsate_declare_record",
                        "id,org,executetype,tasktype,skssqq,skssqz,type,declarechannel"
                        , new QFilter[] {
                                new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode())
                                        .and("declarechannel.number", "in", Arrays.asList("1","8"))
                                        .and("tasktype.number", "=", ExecuteTypeEnums.SBQC.getExecuteType())});
        // A null or empty result submits nothing.
        if(executerecords!=null && executerecords.length>0){
            // Gathers org ids so that channel config for every record comes from a single
            // getDeclareConfigByOrgId call.
            List<Long> orgIds=new ArrayList<>(12);
            for (DynamicObject executerecord : executerecords) {
                long orgId = executerecord.getLong("org.id");
                if(ObjectUtils.isNotEmpty(orgId)){
                    orgIds.add(orgId);
                }
            }
            // 获取渠道配置信息
            Map<Long, Map<String, Object>> maps = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);
            for (DynamicObject executerecord : executerecords) {
                Map<String, Object> paramMap = new HashMap<>();
                // A record whose org has no tax org data is skipped without a log entry, and its
                // status is left as it is.
                TaxResult<DynamicObject> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(executerecord.getLong("org.id"));
                DynamicObject taxorg = taxResult.getData();
                if(ObjectUtils.isEmpty(taxorg)){
                    continue;
                }
                long orgId = executerecord.getDynamicObject("org").getLong("id");
                paramMap.put("nsrsbh",taxorg.get("unifiedsocialcode"));
                paramMap.put("org",orgId);
                // taxorgid is put only when the org's config exists and holds a taxofficeid.
                // Otherwise the key is absent from the job parameters.
                if(maps.containsKey(orgId) && ObjectUtils.isNotEmpty(maps.get(orgId))&&ObjectUtils.isNotEmpty(maps.get(orgId).get("taxofficeid"))){
                    Long taxofficeid = (Long)maps.get(orgId).get("taxofficeid");
                    paramMap.put("taxorgid",taxofficeid);
                }
                paramMap.put("datasource","1");
                paramMap.put("recordid",executerecord.getLong("id"));
                paramMap.put("key", ExecuteTypeEnums.SBQC.getKey());
                paramMap.put("supplier",executerecord.getString("declarechannel.number"));
                // Only channel "1" gets a taskCode. Records on channel "8" are submitted without
                // that key.
                if("1".equals(executerecord.getString("declarechannel.number"))){
                    paramMap.put("taskCode","SBSXXZ");
                }
                paramMap.put("type",executerecord.getString("type"));
                paramMap.put("isQuery", Boolean.TRUE);
                paramMap.put("operatorid", UserServiceHelper.getCurrentUserId());
                paramMap.put("operatetime",System.currentTimeMillis());
                paramMap.put("taskId", ExecuteTypeEnums.SBQC.getId());
                // Each submit has its own try, so one failure is logged and the loop goes on to
                // the next record. The record's status is not changed here.
                try {
                    JobUtils.submitJob(paramMap);
                }catch (Exception e){
                    logger.error("submit job failed, record " + executerecord.getLong("id") + ": " + ExceptionUtil.toString(e));
                }
            }
        }
    }

    /**
     * 按任务类型提交申报记录的数据下载任务
     *
     * @param taskId 任务类型id
     */
    public static void sendDownloadYzfMsg(String taskId) {
        // Selects PROCESSING records on channel "5" whose task type id equals taskId. Long.valueOf
        // throws NumberFormatException for a null or non-numeric taskId before any query runs.
        DynamicObject[] executerecords =
                BusinessDataServiceHelper.load("tsate_declare_record",
                        "id,org,executetype,tasktype,skssqq,skssqz,type,declarechannel,taskcontext_tag"
                        , new QFilter[]{
                                new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode())
                                        .and("declarechannel.number", "=", "5")
                                        .and("tasktype.id", "=", Long.valueOf(taskId))});
        if (executerecords != null && executerecords.length > 0) {
            // Resolved once and then used for the key, taskCode and taskId of every job.
            ExecuteTypeEnums typeEnums = ExecuteTypeEnums.valuesOfId(Long.valueOf(taskId));
            List<Long> orgIds = new ArrayList<>(12);
            for (DynamicObject executerecord : executerecords) {
                long orgId = executerecord.getLong("org.id");
                if (ObjectUtils.isNotEmpty(orgId)) {
                    orgIds.add(orgId);
                }
            }
            // 获取渠道配置信息
            Map<Long, Map<String, Object>> maps = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);
            for (DynamicObject executerecord : executerecords) {
                Map<String, Object> paramMap = new HashMap<>();
                TaxResult<DynamicObject> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(executerecord.getLong("org.id"));
                DynamicObject taxorg = taxResult.getData();
                if (ObjectUtils.isEmpty(taxorg)) {
                    continue;
                }
                long orgId = executerecord.getDynamicObject("org").getLong("id");
                paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
                paramMap.put("org", orgId);
                if (maps.containsKey(orgId) && ObjectUtils.isNotEmpty(maps.get(orgId)) && ObjectUtils.isNotEmpty(maps.get(orgId).get("taxofficeid"))) {
                    Long taxofficeid = (Long) maps.get(orgId).get("taxofficeid");
                    paramMap.put("taxorgid", taxofficeid);
                }
                paramMap.put("datasource", "1");
                paramMap.put("recordid", executerecord.getLong("id"));
                paramMap.put("key", typeEnums.getKey());
                paramMap.put("supplier", executerecord.getString("declarechannel.number"));
                // Unlike sendDownloadQxySbqcMsg, taskCode is always set here, taken from the
                // enum's execute type.
                paramMap.put("taskCode", typeEnums.getExecuteType());
                paramMap.put("type", executerecord.getString("type"));
                paramMap.put("isQuery", Boolean.TRUE);
                paramMap.put("operatorid", UserServiceHelper.getCurrentUserId());
                paramMap.put("operatetime", System.currentTimeMillis());
                paramMap.put("taskId", typeEnums.getId());
                // Also sends the record's taskcontext_tag as dateType and its own period dates,
                // which the SBQC variant does not send.
                paramMap.put("dateType", executerecord.getString("taskcontext_tag"));
                paramMap.put("skssqq", executerecord.getDate("skssqq"));
                paramMap.put("skssqz", executerecord.getDate("skssqz"));
                try {
                    JobUtils.submitJob(paramMap);
                } catch (Exception e) {
                    logger.error("submit job failed, record " + executerecord.getLong("id") + ": " + ExceptionUtil.toString(e));
                }
            }
        }
    }
}
