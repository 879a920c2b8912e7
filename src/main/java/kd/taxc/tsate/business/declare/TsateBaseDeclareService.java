/*
 * Shared groundwork for declaration services. It sorts declaration objects into passes and
 * failures keyed by declaration id, building on the supported suppliers from getSupportSuppliers.
 * validateSupplierConfig and validateOrgSubject fill failure maps, removeIsFailData then drops the
 * failed declarations from the caller's working list, and genTaskExecuteInfo builds the result map
 * for each declaration. assembleDeclareRecord finds or creates the processing record for one
 * declaration and task type. Channel configuration per org is read once per request and kept in
 * CacheHelper under a key built from the request id.
 */
package kd.taxc.tsate.business.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.api.ISupplierSupport;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CacheHelper;

public abstract class TsateBaseDeclareService implements ISupplierSupport {

    /**
     * Dotted path read with getLong to take the org id from a declaration whose org field holds a
     * referenced object; buildSbbidToOrgIdsMap and getSupplierFromConfig read the org through it.
     */
    protected static final String ORG_KEY = "org.id";
    
    protected static final String ORG_NAME = "org.name";
    
    /**
     * Prefix of the cache key for org channel config; getChannelConfigCacheKey appends an
     * underscore and the request id, giving tsate_yjbs_ followed by the id.
     */
    private static final String CHANNEL_CONFIG_KEY = "tsate_yjbs";
    
    /**
     * 校验申报表的通道配置，通过的申报表放入pass
     */
    protected Map<Long, String> validateSupplierConfig(List<DynamicObject> declares, Map<Long, SupplierEnum> declareSuppliers, List<DynamicObject> pass) {
        Set<SupplierEnum> validSuppliers = getSupportSuppliers();
        Map<Long, String> erros = new HashMap<>(8);
        // Suppliers for all declarations are fetched in one call and looked up here by declaration
        // id.
        Map<Long, SupplierEnum> sbbSupplierMap = TsateChannelBusiness.getDeclareChannelByCommonConfig(declares);
        for (DynamicObject declare : declares) {
            Long id = declare.getLong("id");
            SupplierEnum supplier = sbbSupplierMap.get(id);
            // Each error message starts with the prefix from getDeclareDescr (taxpayer name,
            // period and type), and the reason is appended to it.
            StringBuilder erromsg = getDeclareDescr(declare);
            // A missing channel is checked before an unsupported one, so a declaration gets
            // exactly one of the two messages; continue keeps it out of pass.
            if (supplier == null) {
                erromsg.append(ResManager.loadKDString(" 通道未配置。", "TsateBaseDeclareService_0", "taxc-tsate-business"));
                erros.put(id, erromsg.toString());
                continue;
            }
            if (!validSuppliers.contains(supplier)) {
                erromsg.append(ResManager.loadKDString(" 通道不支持。", "TsateBaseDeclareService_1", "taxc-tsate-business"));
                erros.put(id, erromsg.toString());
                continue;
            }
            // Only declarations with a configured and supported supplier reach pass; pass belongs
            // to the caller and is appended to here, never cleared.
            pass.add(declare);
        }
        return erros;
    }

    /**
     * Builds one result map per declaration in input order; a declaration fails only when
     * declareSuppliers has no entry for its id, and its message then starts with the taxpayer name
     * from nsrmc.
     */
    protected List<Map<String, Object>> getTaskResultBySupplierConfig(List<DynamicObject> declares, Map<Long, SupplierEnum> declareSuppliers) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        for (DynamicObject declare : declares) {
            Long id = declare.getLong("id");
            Map<String, Object> info = new HashMap<>(8);
            info.put("sbbid", declare.getLong("id"));
            if (declareSuppliers.get(id) == null) {
                StringBuilder failmsg = new StringBuilder();
                failmsg.append(declare.getString("nsrmc")).append(ResManager.loadKDString(" 未配置通道。", "TsateBaseDeclareService_2", "taxc-tsate-business"));
                info.put("isfail", true);
                info.put("failmsg", failmsg.toString());
            } else {
                info.put("isfail", false);
                info.put("failmsg", ResManager.loadKDString("成功", "TsateBaseDeclareService_3", "taxc-tsate-business"));
            }
            list.add(info);
        }
        return list;
    }

    
    /**
     * Looks for a tsate_declare_record still in PROCESSING for the same declaration id and task
     * type number. A match is reused with refreshed times and creator; otherwise a new record is
     * filled from the declaration, saved and numbered.
     */
    public static DynamicObject assembleDeclareRecord(DynamicObject declare, String executeType) {
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle("tsate_declare_record", MetadataUtil.getAllFieldString("tsate_declare_record"),
                        new QFilter[] {new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode())
                                .and("sbbid", "=", declare.getString("id")).and("tasktype.number", "=", executeType)});
        if (dynamicObject != null) {
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("createtime", new Date());
            // 取当前用户
            dynamicObject.set("creator", RequestContext.get().getUserId());
        } else {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
            // The org is read here as a referenced object, unlike getPropertyIdFromDeclare, which
            // also accepts a plain Long.
            DynamicObject org = declare.getDynamicObject("org");
            dynamicObject.set("org", org.getLong("id"));
            // 税款属期起
            dynamicObject.set("skssqq", declare.getDate("skssqq"));
            dynamicObject.set("createtime", new Date());
            // 操作人
            // 取当前用户
            dynamicObject.set("creator", RequestContext.get().getUserId());
            // 执行结果
            dynamicObject.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
            // 税款属期止
            dynamicObject.set("skssqz", declare.getDate("skssqz"));
            // 申报表类型
            dynamicObject.set("type", DeclarationMainFormBusniess.getDeclareTypeByModel3(declare));
            // 申报表状态
            dynamicObject.set("billstatus", "C");
            // 配置表申报表标识
            dynamicObject.set("sbbid", declare.getString("id"));
            // 申报任务
            DynamicObject taskObj = BusinessDataServiceHelper.loadSingleFromCache("tsate_tasktype",
                    MetadataUtil.getAllFieldString("tsate_tasktype"), new QFilter[] {new QFilter("number", "=", executeType)});
            // If no task type has the number executeType, executetype and tasktype stay unset on
            // the new record.
            if (taskObj != null) {
                dynamicObject.set("executetype", executeType);
                dynamicObject.set("tasktype", taskObj.getLong("id"));
            }
            // 申报通道
            DynamicObject channelObj = TsateChannelBusiness.getChannel(Long.valueOf(declare.getLong("id")));
            // Channel number and id are copied only when a channel is configured for this
            // declaration; otherwise both fields stay empty.
            if (channelObj != null) {
                dynamicObject.set("channel", channelObj.getDynamicObject("declarechannel").getString("number"));
                dynamicObject.set("declarechannel", channelObj.getDynamicObject("declarechannel").getLong("id"));
            }
            // The record is saved before the code rule runs, so getNumber works on
            // the saved object that save returns.
            DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
            dynamicObject = objs[0];
            ICodeRuleService codeRuleService = (ICodeRuleService)ServiceFactory.getService(ICodeRuleService.class);
            String billno = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
            dynamicObject.set("billno", billno);
        }
        // For a new record, this second save stores the billno taken after the first save. For a
        // reused record, it stores the refreshed times and creator.
        return SaveServiceHelper.save(new DynamicObject[] {dynamicObject})[0];
    }

    
    /**
     * Returns the id for either shape the property may take: a referenced object yields its
     * property.id value, a raw Long is returned as is, and any other value, or none, gives null.
     */
    protected Long getPropertyIdFromDeclare(DynamicObject declareMain, String property) {
        Object data = declareMain.get(property);
        if (data instanceof DynamicObject) {
            return declareMain.getLong(property + ".id");
        } else if (data instanceof Long) {
            return (Long) data;
        }
        return null;
    }
    
    /**
     * 取申报表entity中组织名称
     */
    protected String getOrgNameFromDeclare(DynamicObject declareMain) {
        // When org is a referenced object the name comes from org.name; otherwise the
        // declaration's own nsrmc field is used.
        Object org = declareMain.get("org");
        if (org instanceof DynamicObject) {
            return declareMain.getString(ORG_NAME);
        }
        return declareMain.getString("nsrmc");
    }
    
    /**
     * 组织申报表id -编码
     */
    public static Map<String, String> buildSbbidToSbbnoMap(List<DynamicObject> declares) {
        // A null list gives an empty map. When two declarations share an id, the merge function
        // (f, s) -> f keeps the first one's billno.
        if (declares == null) {
            return new HashMap<>(8);
        }
        return declares.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("billno"), (f, s) -> f));
    }
    
    public static Map<String, String> buildSbbidToTemplateTypeMap(List<DynamicObject> declares) {
        if (declares == null) {
            return new HashMap<>(8);
        }
        // Same id keying and first-wins rule as buildSbbidToSbbnoMap, with the type code from
        // getDeclareTypeByModel3 as the value.
        return declares.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> DeclarationMainFormBusniess.getDeclareTypeByModel3(o), (f, s) -> f));
    }
    
    public static Map<String, Long> buildSbbidToOrgIdsMap(List<DynamicObject> declares) {
        if (declares == null) {
            return new HashMap<>(8);
        }
        // Same id keying and first-wins rule, with the org id read through ORG_KEY as the value.
        return declares.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o.getLong(ORG_KEY), (f, s) -> f));
    }

    /**
     *  获取通道配置,并根据申报表类型
     */
    @SuppressWarnings("unchecked")
    protected SupplierEnum getSupplierFromConfig(Map<Long, Map<String, Object>> channelInfosMaps, DynamicObject declareDyn) {
        // Takes the first channel entry of the declaration's org whose declaretype equals the
        // declaration's type and maps its channelnumber to a SupplierEnum. It returns null when
        // the org, its channelinfos list or a matching type is absent.
        Long orgId = declareDyn.getLong(ORG_KEY);
        String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(declareDyn);
        Map<String, Object> map = channelInfosMaps.get(orgId);
        if (map != null) {
            List<Map<String, Object>> list = (List<Map<String, Object>>)map.get("channelinfos");
            if (list != null) {
                for (Map<String, Object> channel : list) {
                    String type = (String)channel.get("declaretype");
                    if (declareType.equals(type)) {
                        String supplierCode = (String)channel.get("channelnumber");
                        return SupplierEnum.valueOfCode(supplierCode);
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Collects every distinct supplier configured for the org across all declaration types. Codes
     * for which valueOfCode returns null are skipped, and an org absent from the map gives an
     * empty set.
     */
    @SuppressWarnings("unchecked")
    protected Set<SupplierEnum> getSupplierFromConfig(Map<Long, Map<String, Object>> channelInfosMaps, Long orgId) {
        Set<SupplierEnum> set = new HashSet<>(8);
        Map<String, Object> map = channelInfosMaps.get(orgId);
        if (map != null) {
            List<Map<String, Object>> list = (List<Map<String, Object>>)map.get("channelinfos");
            if (list != null) {
                for (Map<String, Object> channel : list) {
                    String supplierCode = (String)channel.get("channelnumber");
                    SupplierEnum supplier = SupplierEnum.valueOfCode(supplierCode);
                    if (supplier != null) {
                        set.add(supplier);
                    }
                }
            }
        }
        return set;
    }
    
    /**
     * 生成任务执行信息
     */
    protected Map<String, Object> genTaskExecuteInfo(Long sbbid, Boolean isfail, String failmsg, SupplierEnum supplier, Long taskRecordId) {
        // The supplier key is written, as the supplier's code, only when a supplier is given.
        // action defaults to declare and becomes openWeb only for SupplierEnum.SINGPORE, so a null
        // supplier gives declare.
        Map<String, Object> info = new HashMap<>();
        info.put("sbbid", sbbid);
        info.put("taskrecordid", taskRecordId);
        info.put("isfail", isfail);
        info.put("failmsg", failmsg);

        if (supplier != null) {
            info.put("supplier",supplier.getCode());
        }
        String action = "declare";
        if (supplier == SupplierEnum.SINGPORE) {
            action = "openWeb";
        }
        info.put("action", action);
        return info;
    }
    
    /**
     * Short form for a result with no supplier or task record: taskrecordid is stored as null,
     * there is no supplier key, and action is declare.
     */
    protected Map<String, Object> genTaskExecuteInfo(Long sbbid, Boolean isfail, String failmsg) {
        return genTaskExecuteInfo(sbbid, isfail, failmsg, null, null);
    }
    
    /**
     * 检查申报主体纳税主体是否可用
     */
    protected void validateOrgSubject(List<DynamicObject> declareMains, Map<Long, String> failMsgs) {
        // Distinct org ids are loaded into TaxmainDomain in one batch before the loop, because
        // checkLoadedDataAudiedAndIstaxpayer checks only data already loaded.
        Set<Long> orgIds = declareMains.stream().map(item -> getPropertyIdFromDeclare(item, "org")).collect(Collectors.toSet());
        List<Long> orgIdList = new ArrayList<>(8);
        orgIdList.addAll(orgIds);
        TaxmainDomain taxMainData = new TaxmainDomain();
        taxMainData.loadByOrgIds(orgIdList);
        
        // 可用且已审核的纳税主体才能发起操作
        Set<Long> unValidateOrgId = new HashSet<>(8);
        // Each declaration is checked against its own org and tax system pair. A failure is put
        // into the caller's failMsgs under the declaration id, replacing any earlier message for
        // that id.
        for (DynamicObject declareDyn : declareMains) {
            Long declareId = declareDyn.getLong("id");
            Long orgId = getPropertyIdFromDeclare(declareDyn, "org");
            Long taxsysId = getPropertyIdFromDeclare(declareDyn, "taxsystem.id");
            // 获取组织的可用且已审核的纳税主体
            if (!taxMainData.checkLoadedDataAudiedAndIstaxpayer(orgId, taxsysId)) {
                // Every declaration of a failing org gets the message, so none of them is kept.
                    unValidateOrgId.add(orgId);
                    // orgName from nsrmc is passed to loadKDString as the argument for the %s
                    // placeholder in the message.
                    String orgName = declareDyn.getString("nsrmc");
                    StringBuilder erro = new StringBuilder();
                    erro.append(ResManager.loadKDString("可用且已审核的纳税主体才能发起操作: %s组织不符合。", "TsateBaseDeclareService_7", "taxc-tsate-business", orgName));
                    failMsgs.put(declareId, erro.toString());
            }
        }
    }
    
    /**
     * Builds the message prefix from a localized pattern whose four placeholders take the taxpayer
     * name, the start and end dates formatted as yyyy-MM-dd, and the type name from
     * DeclareTypeEnum. It returns a StringBuilder so callers can append the reason directly.
     */
    protected StringBuilder getDeclareDescr(DynamicObject declare) {
        String type = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
        String typeName = DeclareTypeEnum.valueOfCode(type).getName();
        String skssqq = DateUtils.format(declare.getDate("skssqq"), "yyyy-MM-dd");
        String skssqz = DateUtils.format(declare.getDate("skssqz"), "yyyy-MM-dd");
        String orgName = declare.getString("nsrmc");
        String t = ResManager.loadKDString("%1$s %2$s 至 %3$s %4$s。",
                "TsateBaseDeclareService_5", "taxc-tsate-business");
        StringBuilder descr = new StringBuilder(String.format(t, orgName, skssqq, skssqz, typeName));
        return descr;
    }
    
    /**
     * 取缓存中组织-通道数据
     */
    protected Map<Long, Map<String, Object>> getOrgChannelConfigFromCache(List<Long> orgIds) {
        // The request id scopes the cache, so every call within one request shares a single config
        // load; the entry is stored with a timeout argument of 10.
        String requestId = RequestContext.get().getRequestId();
        String cacheStr = CacheHelper.get(getChannelConfigCacheKey(requestId));
        Map<Long, Map<String, Object>> configs;
        // On a cache hit the orgIds argument is not used; the config stored by the first call in
        // this request is deserialized and returned.
        if (cacheStr != null) {
            configs = TsateChannelBusiness.deSerializeConfig(cacheStr);
        } else {
            // On a miss the config is loaded for orgIds and serialized into the cache before it is
            // returned.
            configs = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);
            CacheHelper.put(getChannelConfigCacheKey(requestId), TsateChannelBusiness.serializeConfig(configs), 10);
        }
        return configs;
    }
    
    private String getChannelConfigCacheKey(String key) {
        // Joins the prefix and the key with an underscore, for example tsate_yjbs_ followed by the
        // request id.
        StringBuilder sb = new StringBuilder(CHANNEL_CONFIG_KEY);
        sb.append("_").append(key);
        return sb.toString();
    }
    /**
     * 删除已经出错的数据
     */
    protected void removeIsFailData(List<DynamicObject> declares, Map<Long, String> failMsg) {
        // An iterator is used so that entries can be removed while walking the list, which means
        // the list passed in must be modifiable.
        Iterator<DynamicObject> iterator = declares.iterator();
        while (iterator.hasNext()) {
            DynamicObject object = iterator.next();
            long id = object.getLong("id");
            // The primitive id is boxed to Long to match the map's keys. A declaration is dropped
            // only when its message is not blank, so an empty or whitespace message keeps it.
            if (StringUtil.isNotBlank(failMsg.get(id))) {
                iterator.remove();
            }
        }
    }


}
