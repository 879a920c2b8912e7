/*
 * Runs personnel information gathering tasks. action builds a PersonalGatherTaskContext from the
 * message and dispatches on its action string to the declare, refresh, identity verification or
 * otherAction Action, putting that Action's return value into the TaxResult. For refresh, the
 * context is rebuilt from the stored task record and the gather ids saved in its taskcontext_tag
 * JSON. The tax main data of the organisation is loaded in every case. The declare and refresh
 * Actions turn channel exceptions into a failed context with a trace id. Their afterAction updates
 * the task record status and, on failure, marks the gathered personnel rows. getBw renders the
 * personnel rows into a Velocity template through toValueMap.
 */
package kd.taxc.tsate.business.process.personalgatherprocess;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.msg.msgtype.TsateMsg;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalGatherTaskMsg;
import kd.taxc.tsate.business.process.action.Action;
import kd.taxc.tsate.business.process.context.PersonalGatherTaskContext;
import kd.taxc.tsate.business.util.StatusChangeUtil;
import kd.taxc.tsate.business.vmtemplate.VmTemplateUtils;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 人员信息采集流程抽象服务
 */
public abstract class AbstractPesonalGatherProcessService implements IPersonalGatherProcess {

    /**
     * Receives the full stack trace of any exception raised by the declare and refresh channel
     * hooks.
     */
    private static final Log logger = LogFactory.getLog(AbstractPesonalGatherProcessService.class);

    /**
     * 执行申报
     *
     * @param msg
     * @return
     */
    @Override
    public TaxResult action(TsateMsg msg) {
        TsatePersonalGatherTaskMsg taskMsg = (TsatePersonalGatherTaskMsg) msg;
        PersonalGatherTaskContext ctx = initContext(taskMsg);
        TaxResult result = new TaxResult();
        // Unlike the declaration service, every branch here stores the Action's return value as
        // the result data.
        if ("declare".equals(taskMsg.getAction())) {
            result.setData(this.startDeclareTaskAction(ctx).action());
        } else if ("refresh".equals(taskMsg.getAction())) {
            result.setData(this.refreshTaskStatusAction(ctx).action());
        } else if ("verifyPerson".equals(taskMsg.getAction())) {
            result.setData(this.syncPersonStatusAction(ctx).action());
        } else {
            // Any other action string is delegated to the Action that a subclass builds in
            // otherAction.
            result.setData(otherAction(ctx, taskMsg.getAction()).action());
        }

        // Set by the catch blocks below or by the channel itself; the context message becomes the
        // result message.
        if (ctx.isTaskFail()) {
            result.setSuccess(false);
            result.setMessage(ctx.getTaskMsg());
        }
        return result;
    }

    /**
     * otherAction 可自由实现
     *
     * @param ctx
     * @param action
     * @return
     */
    protected Action otherAction(PersonalGatherTaskContext ctx, String action) {
        // Base implementation builds no Action; subclasses override it to support action strings
        // beyond the three handled in action.
        return null;
    }

    protected PersonalGatherTaskContext initContext(TsatePersonalGatherTaskMsg msg) {
        PersonalGatherTaskContext ctx = new PersonalGatherTaskContext();
        // 申报、身份信息验证
        if ("declare".equals(msg.getAction()) || "verifyPerson".equals(msg.getAction())) {
            ctx.setGatherIds(msg.getGatherIds());
            ctx.setOrgId(msg.getOrgId());
        } else if ("refresh".equals(msg.getAction())) {
            // 刷新：根据任务记录查询
            ctx.setTaskRecordId(msg.getRecordId());

            // 根据IDS进行刷新
            Long recordId = msg.getRecordId();
            // Refresh has no ids in the message, so the organisation and the gathered ids are
            // recovered from the stored task record.
            DynamicObject recordDyn = queryTaskRecordRealtime(recordId);
            ctx.setOrgId(recordDyn.getLong("org.id"));
            String taskContextStr = recordDyn.getString("taskcontext_tag");
            // 解析任务上下文
            if (StringUtils.isNotEmpty(taskContextStr)) {
                // taskcontext_tag is expected to hold a JSON object whose personalGatherIds member
                // is an array. For example, {"personalGatherIds":[101,102]} yields [101L, 102L].
                // If the tag is empty or not an object, the gather ids stay unset.
                JSONObject ctxJson = JSON.parseObject(taskContextStr);
                if (ctxJson != null) {
                    String gatherIdsStr = ctxJson.getString("personalGatherIds");
                    List<Long> gatherIds = JSON.parseArray(gatherIdsStr, Long.class);
                    ctx.setGatherIds(gatherIds);
                }

            }
        }
        // The supplier is needed by every action; getBw also uses its name to locate the message
        // template.
        ctx.setSupplier(msg.getSupplierEnum());

        // 设置税务信息
        TaxmainDomain taxmainData = new TaxmainDomain();
        // The unified social credit code of the tax organisation entry is appended to the default
        // query fields, so the loaded data carries it to the channel.
        taxmainData.setQueryFileds(taxmainData.getQueryFileds() + ",taxorgentry.entry_unifiedsocialcode");
        taxmainData.loadByOrgIds(Collections.singletonList(ctx.getOrgId()));
        ctx.setTaxmainData(taxmainData);

        return ctx;
    }

    /**
     * 任务后根据配置更新任务执行状态
     *
     * @param ctx
     */
    private void updateStatusAfterAction(PersonalGatherTaskContext ctx) {
        // Nothing is written unless the context asks for a task status update. SUCCESS keeps the
        // context message only when one exists; otherwise it stores an empty message.
        if (ctx.isUpdateTaskStatusByAfterTask()) {
            if (ctx.getUpdateTaskStatusByAfterTask() == ExecuteStatusEnum.SUCCESS) {
                if (StringUtils.isNotEmpty(ctx.getTaskMsg())) {
                    updateDeclareRecordStatus(ctx.getTaskRecordId(), ExecuteStatusEnum.SUCCESS, ctx.getTaskMsg());
                } else {
                    updateDeclareRecordStatus(ctx.getTaskRecordId(), ExecuteStatusEnum.SUCCESS);
                }
            } else if (ctx.getUpdateTaskStatusByAfterTask() == ExecuteStatusEnum.FAIL) {
                // On failure the record gets the context message, which in the catch blocks is the
                // trace-id text.
                updateDeclareRecordStatus(ctx.getTaskRecordId(), ExecuteStatusEnum.FAIL, ctx.getTaskMsg());

                // Every gathered personnel row named in the context is reloaded with only the
                // fields needed to change its submission state.
                QFilter filter = new QFilter("id", "in", ctx.getGatherIds());
                DynamicObject[] personalGatherDyns = BusinessDataServiceHelper.load("tiit_gather_personnel",
                        "id,cardno,idvalidstate,submissionstate", new QFilter[] {filter});
                for (DynamicObject dyn : personalGatherDyns) {
                    // Each row's submissionstate is set to "3" before the batch is saved.
                    dyn.set("submissionstate", "3");
                }
                // 更新个人信息状态
                SaveServiceHelper.update(personalGatherDyns);
            } else {
                // Any other requested status is recorded as PROCESSING.
                updateDeclareRecordStatus(ctx.getTaskRecordId(), ExecuteStatusEnum.PROCESSING);
            }
        }
    }

    @Override
    public Action startDeclareTaskAction(final PersonalGatherTaskContext ctx) {
        return new Action() {

            @Override
            protected void beforeAction() {
                Long orgId = ctx.getOrgId();
                // Creates the task record for this organisation, supplier and gather ids. The id
                // stored in the context is the one updateStatusAfterAction later writes to.
                DynamicObject recordDyn = TsateDeclareRecordBusiness.assemblePersonalGatherRecord(orgId, ctx.getSupplier(), ctx.getGatherIds());
                ctx.setTaskRecordId(recordDyn.getLong("id"));
            }

            @Override
            protected Object doAction() {
                try {
                    return channelStartDelcare(ctx);
                } catch (Exception e) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    ctx.setTaskFail(true);
                    ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.FAIL);
                    String erro = "任务执行异常(traceid-%s)";
                    ctx.setTaskMsg(String.format(erro, RequestContext.get().getTraceId()));
                    // A null return makes the TaxResult data null for a failed run.
                    return null;
                }
            }

            @Override
            protected void afterAction() {
                super.afterAction();
                // Runs the status update, so a FAIL set in doAction reaches both the task record
                // and the personnel rows.
                updateStatusAfterAction(ctx);
            }
        };
    }

    /**
     * No beforeAction here: the task record id comes from the message through initContext.
     */
    @Override
    public Action refreshTaskStatusAction(final PersonalGatherTaskContext ctx) {
        return new Action() {
            @Override
            protected Object doAction() {
                try {
                    // Failures are handled the same way as in the declare Action.
                    return channelRetriveDelcareStatus(ctx);
                } catch (Exception e) {
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    ctx.setTaskFail(true);
                    ctx.setUpdateTaskStatusByAfterTask(ExecuteStatusEnum.FAIL);
                    String erro = "任务执行异常(traceid-%s)";
                    ctx.setTaskMsg(String.format(erro, RequestContext.get().getTraceId()));
                    return null;
                }
            }

            @Override
            protected void afterAction() {
                super.afterAction();
                updateStatusAfterAction(ctx);
            }
        };
    }

    @Override
    public Action syncPersonStatusAction(final PersonalGatherTaskContext ctx) {
        // This Action has no exception handling and no afterAction override, so identity
        // verification never updates a task record.
        return new Action() {

            @Override
            protected Object doAction() {
                return channelSyncPersonStatusAction(ctx);
            }

        };
    }

    private boolean updateDeclareRecordStatus(Long taskRecordId, ExecuteStatusEnum status) {
        return updateDeclareRecordStatus(taskRecordId, status, "");
    }

    private boolean updateDeclareRecordStatus(Long taskRecordId, ExecuteStatusEnum status, String failMsg) {
        // The message is wrapped in a StringBuilder for the status proxy; the false argument is
        // passed the same way in every call in this class.
        return StatusChangeUtil.updateRecordStatusProxy(taskRecordId, status.getCode(), new StringBuilder(failMsg), false);
    }

    public abstract Object channelStartDelcare(PersonalGatherTaskContext ctx);

    public abstract Object channelRetriveDelcareStatus(PersonalGatherTaskContext ctx);

    public abstract Object channelSyncPersonStatusAction(PersonalGatherTaskContext ctx);

    protected DynamicObject queryTaskRecordRealtime(Long taskRecordId) {
        // Besides the common record fields, this query loads the import log entry rows,
        // detaillog_tag and the taskcontext_tag that refresh parses.
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz," +
                        "executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype," +
                        "taxtype,importlogs.seq,importlogs.logtitle,importlogs.log,dimentionindex,taskcontext_tag",
                new QFilter[] {new QFilter("id", "=", taskRecordId)});
        if (records != null && records.length > 0) {
            return records[0];
        }
        return null;
    }

    /**
     * 根据人员采集数据生成人员信息报送报文
     *
     * @param ctx
     * @return
     */
    public static String getBw(PersonalGatherTaskContext ctx) {
        // The path is "message/<supplier name>/<RYXXBS key>/<RYXXBS key>.vm", with the RYXXBS key
        // used both as a folder and as the file name.
        String templatePath =
                "message/" + ctx.getSupplier().getName() + "/" + ExecuteTypeEnums.RYXXBS.getKey() + "/"
                        + ExecuteTypeEnums.RYXXBS.getKey() + ".vm";
        List<Long> ids = ctx.getGatherIds();
        Object[] idArray = ids.toArray(new Long[0]);
        // All gathered personnel rows are loaded in one call through the entity's full metadata,
        // so every field is available to toValueMap.
        DynamicObject[] datas = BusinessDataServiceHelper.load(idArray,
                MetadataServiceHelper.getDataEntityType("tiit_gather_personnel"));
        Map<String, Object> vmMap = new HashMap<>(8);
        List<Map<String, Object>> ryxxList = new ArrayList<>(datas.length);
        vmMap.put("ryxxList", ryxxList);

        // The field metadata, keyed by field id, decides how each property is flattened.
        Map<String, EntityField> fieldMap = getEntityFieldMap("tiit_gather_personnel");
        for (DynamicObject dyn : datas) {
            Map<String, Object> map = toValueMap(fieldMap, dyn);
            // Each row gets skssq set to the current date formatted with DateUtils.YYYYMM, not a
            // value taken from the record.
            map.put("skssq", DateUtils.format(new Date(), DateUtils.YYYYMM));
            ryxxList.add(map);
        }

        // The template sees a single variable, ryxxList, with one flattened map per personnel row.
        return VmTemplateUtils.generateFromTemplate(templatePath, vmMap);
    }

    /**
     * Flattens one row into string values keyed by field id, adding suffixed keys for reference,
     * multi-language, address and combo fields. Every field of the entity gets at least one key.
     */
    private static Map<String, Object> toValueMap(Map<String, EntityField> fieldMap, DynamicObject dyn) {
        Map<String, Object> map = new HashMap<>(64);

        fieldMap.forEach((key, field) -> {
            Object value = dyn.get(key);
            if (value != null) {
                String fieldType = field.getFieldType();
                // Reference-like types give f_id, plus f_name and f_number only when the
                // referenced object has those properties. The raw key f itself is not put.
                if ("Basedata".equals(fieldType) || "modifier".equals(fieldType) || "Creater".equals(fieldType) || "MainOrg".equals(fieldType)) {
                    DynamicObject baseData = (DynamicObject)value;
                    map.put(key + "_id", baseData.getString("id"));
                    if (baseData.containsProperty("name")) {
                        map.put(key + "_name", baseData.getString("name"));
                    }
                    if (baseData.containsProperty("number")) {
                        map.put(key + "_number", baseData.getString("number"));
                    }

                } else if ("Date".equals(fieldType) || "CreateDate".equals(fieldType) || "ModifyDate".equals(fieldType)) {
                    // Date types are written as "yyyy-MM-dd HH:mm:ss" text.
                    map.put(key, DateUtils.format((Date)value, "yyyy-MM-dd HH:mm:ss"));
                } else if ("MuliLangText".equals(fieldType)) {
                    OrmLocaleValue localS = (OrmLocaleValue)value;
                    // Multi-language text yields the simplified Chinese, traditional Chinese and
                    // English values under _cn, _tw and _en, plus the default string under the
                    // plain key.
                    map.put(key + "_cn", localS.getLocaleValue_zh_CN());
                    map.put(key + "_tw", localS.getLocaleValue_zh_TW());
                    map.put(key + "_en", localS.getLocaleValue_en());
                    map.put(key, value.toString());
                } else if ("Text".equals(fieldType)) {
                    map.put(key, value.toString());
                } else if ("Address".equals(fieldType)) {
                    DynamicObject address = (DynamicObject)value;
                    // The address value only supplies an id; the full cts_address record is loaded
                    // to read the four administrative division names and the detail line.
                    DynamicObject ctsaddress = BusinessDataServiceHelper.loadSingle(address.get("id"),
                            MetadataServiceHelper.getDataEntityType("cts_address"));
                    map.put(key + "_sheng", ctsaddress.getString("admindivisionid1.name"));
                    map.put(key + "_shi", ctsaddress.getString("admindivisionid2.name"));
                    map.put(key + "_qx", ctsaddress.getString("admindivisionid3.name"));
                    map.put(key + "_jd", ctsaddress.getString("admindivisionid4.name"));
                    map.put(key + "_xxdz", ctsaddress.getString("detail"));
                } else if ("MulCombo".equals(fieldType)) {
                    // A multi-select value is split on commas and empty pieces are skipped. For
                    // example, ",1,2," with names n1 and n2 builds "n1,n2,", and the trailing
                    // comma is cut to give f_name "n1,n2".
                    String[] split = value.toString().split(",");
                    Map<String, String> nameMap =
                            field.getComboItems().stream().collect(Collectors.toMap(item -> item.getValue(), item -> item.getName().getLocaleValue()));
                    StringBuilder builder = new StringBuilder();
                    for (String s : split) {
                        if (s.length() > 0) {
                            builder.append(nameMap.get(s)).append(",");
                        }
                    }
                    if (builder.length() > 0) {
                        map.put(key + "_name", builder.toString().substring(0, builder.length() - 1));
                    }
                    map.put(key, value.toString());
                } else if ("Combo".equals(fieldType)) {
                    // Only the first combo item whose value equals the stored value names it.
                    // Without a match, only the raw value is written.
                    Optional<ValueMapItem> first = field.getComboItems().stream().filter(item -> value.equals(item.getValue())).findFirst();
                    if (first.isPresent()) {
                        map.put(key + "_name", first.get().getName().getLocaleValue());
                    }
                    map.put(key, value.toString());
                } else {
                    map.put(key, value.toString());
                }
            } else {
                // A null value becomes an empty string, so the template still finds the key.
                map.put(key, "");
            }

        });
        return map;
    }

    public static Map<String, EntityField> getEntityFieldMap(String entityId) {
        Map<String, EntityField> map = new HashMap<>(64);
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        // Fields are keyed by field id; a later field with the same id replaces an earlier one.
        for (EntityField entityField : entityInfo.getFieldList()) {
            map.put(entityField.getFieldId(), entityField);
        }
        return map;
    }
}
