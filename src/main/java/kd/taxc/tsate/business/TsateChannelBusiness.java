/*
 * Resolves the declaration channel (a SupplierEnum) for declarations, organizations or tasks
 * through the TsateCommonConfig singleton. It also builds per-organization config maps that can be
 * turned into JSON and back. getDeclareChannel fills the caller's map with these configs and then
 * reads each declaration's channel out of them by declare type code. As a result, the configs and
 * the returned channels always agree for that call.
 */
package kd.taxc.tsate.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.process.ProcessEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.CommonInfoUtil;

/**
 * 申报通道：按申报表、组织或任务取通道（启用的 tsate_declare_channel，经 TsateCommonConfig），
 * 以及组织的通道配置。
 */
public class TsateChannelBusiness {

    /**
     * The keys below are shared by getChannelInfos, which writes the config maps, and
     * getSupplierFromConfig, which reads them. They also survive the JSON round trip, so renaming
     * one breaks stored or passed configs.
     */
    private static final String KEY_TAXOFFICEID = "taxofficeid";

    private static final String KEY_CHANNELINFOS = "channelinfos";

    private static final String KEY_DECLARETYPE = "declaretype";

    private static final String KEY_CHANNELNUMBER = "channelnumber";

    /**
     * 组织的通道配置：组织id -> 组织及主税务机关信息（taxofficeid 等，见 TctbTaxMainBusiness.getOrgInfo），
     * withChannel 时加 channelinfos：[{declaretype:申报表类型编码, channelnumber:通道编码}]
     */
    public static Map<Long, Map<String, Object>> getDeclareConfigByOrgId(List<Long> orgIds, boolean isTaxPayer, boolean enable, boolean withChannel) {
        // The base maps come from TctbTaxMainBusiness.getOrgInfo, and the channel list is added
        // into each of those maps in place.
        Map<Long, Map<String, Object>> configs = TctbTaxMainBusiness.getOrgInfo(orgIds, isTaxPayer, enable);
        if (withChannel) {
            TsateCommonConfig cfg = TsateCommonConfig.getInstance();
            for (Map<String, Object> config : configs.values()) {
                // The cast expects the taxofficeid value to be a Long or null.
                config.put(KEY_CHANNELINFOS, getChannelInfos(cfg, (Long) config.get(KEY_TAXOFFICEID)));
            }
        }
        return configs;
    }

    private static List<Map<String, Object>> getChannelInfos(TsateCommonConfig cfg, Long taxofficeId) {
        List<Map<String, Object>> channelInfos = new ArrayList<>(8);
        // An organization with no main tax office gets an empty list, not null, so channelinfos is
        // always present when withChannel is set.
        if (taxofficeId == null) {
            return channelInfos;
        }
        // There is one entry per declare type that has a supplier configured for this tax office,
        // in the enum's declaration order.
        for (DeclareTypeEnum declareType : DeclareTypeEnum.values()) {
            SupplierEnum supplier = cfg.getSupplierByTaxOffice(taxofficeId, declareType);
            if (supplier != null) {
                Map<String, Object> channelInfo = new HashMap<>(4);
                channelInfo.put(KEY_DECLARETYPE, declareType.getCode());
                channelInfo.put(KEY_CHANNELNUMBER, supplier.getCode());
                channelInfos.add(channelInfo);
            }
        }
        return channelInfos;
    }

    public static String serializeConfig(Map<Long, Map<String, Object>> configs) {
        // WriteMapNullValue keeps entries whose value is null, such as a missing taxofficeid, so
        // the same keys exist after deSerializeConfig.
        return JSON.toJSONString(configs, SerializerFeature.WriteMapNullValue);
    }

    /**
     * serializeConfig 的逆过程：Long 键，数值（id）还原为 Long
     */
    public static Map<Long, Map<String, Object>> deSerializeConfig(String configStr) {
        // The TypeReference restores Long outer keys, but the inner values are untyped, so JSON
        // numbers small enough for int come back as Integer.
        Map<Long, Map<String, Object>> configs = JSON.parseObject(configStr, new TypeReference<Map<Long, Map<String, Object>>>() {});
        for (Map<String, Object> config : configs.values()) {
            // Only the top-level values of each config are converted. For example, taxofficeid
            // parsed as Integer 12 becomes Long 12, while nested lists such as channelinfos are
            // left as parsed.
            config.replaceAll((key, value) -> value instanceof Integer ? Long.valueOf((Integer) value) : value);
        }
        return configs;
    }

    /**
     * 申报表id -> 申报表税务机关（无则组织主税务机关）配置的通道；无通道的申报表不在结果中
     */
    public static Map<Long, SupplierEnum> getDeclareChannelByData(List<DynamicObject> declares) {
        return getDeclareChannels(declares, true);
    }

    /**
     * 申报表id -> 组织（申报表税系）主税务机关配置的通道；无通道的申报表不在结果中
     */
    public static Map<Long, SupplierEnum> getDeclareChannelByCommonConfig(List<DynamicObject> declares) {
        return getDeclareChannels(declares, false);
    }

    private static Map<Long, SupplierEnum> getDeclareChannels(List<DynamicObject> declares, boolean byTaxauthority) {
        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        Map<Long, SupplierEnum> channels = new HashMap<>(8);
        for (DynamicObject declare : declares) {
            // The declare type code comes from DeclarationMainFormBusniess.getDeclareTypeByModel3.
            // Codes with no DeclareTypeEnum are skipped and get no channel.
            DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(DeclarationMainFormBusniess.getDeclareTypeByModel3(declare));
            if (declareType == null) {
                continue;
            }
            // When byTaxauthority is false, the id is forced to 0 so the organization route is
            // taken. When it is true but the declaration has no tax authority (id 0), the code
            // also falls back to the organization.
            long taxofficeId = byTaxauthority ? declare.getLong("taxauthority.id") : 0L;
            SupplierEnum supplier = taxofficeId != 0L ? cfg.getSupplierByTaxOffice(taxofficeId, declareType)
                    : getSupplierByOrg(cfg, declare, declareType);
            if (supplier != null) {
                channels.put(declare.getLong("id"), supplier);
            }
        }
        return channels;
    }

    private static SupplierEnum getSupplierByOrg(TsateCommonConfig cfg, DynamicObject declare, DeclareTypeEnum declareType) {
        // A taxsystem id of 0 means it is unset, so the mainland tax system id is used instead.
        long taxsystemId = declare.getLong("taxsystem.id");
        return cfg.getSupplier(declare.getLong("org.id"),
                taxsystemId == 0L ? TaxationSysEnum.CHAIN_MAINLAND.getId() : taxsystemId, declareType);
    }

    /**
     * 申报表的通道配置行（含 declarechannel），无则null
     */
    public static DynamicObject getChannel(Long sbbid) {
        return CommonInfoUtil.getChannel(sbbid);
    }

    /**
     * 任务的通道，不为null：有申报表类型时为该类型配置的通道，否则为组织开通且有该任务处理类的通道
     */
    public static List<SupplierEnum> getChannel(Long orgId, ExecuteTypeEnums executeType, DeclareTypeEnum declareType) {
        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        List<SupplierEnum> suppliers = new ArrayList<>(4);
        // With a declare type there is at most one supplier, taken from the organization's
        // configuration, and executeType is ignored.
        if (declareType != null) {
            SupplierEnum supplier = cfg.getSupplier(orgId, declareType);
            if (supplier != null) {
                suppliers.add(supplier);
            }
            return suppliers;
        }
        // Without a declare type, only the organization's suppliers that have a process for this
        // execute type are kept.
        for (SupplierEnum supplier : cfg.getAllSupplier(orgId)) {
            if (ProcessEnum.valueOfSupplier(supplier, executeType) != null) {
                suppliers.add(supplier);
            }
        }
        // Sorting with null uses the enum's natural order, so the list order does not depend on
        // the order that getAllSupplier returns.
        suppliers.sort(null);
        return suppliers;
    }

    /**
     * 申报表id -> 通道（按组织通道配置），并把各申报表组织的配置（至少含 taxofficeid 键）放入 channelInfos
     */
    public static Map<Long, SupplierEnum> getDeclareChannel(List<Long> declareIds, Map<Long, Map<String, Object>> channelInfos) {
        // Ids that the query does not return have no declaration here and so get no channel.
        List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareIds);
        // Organization ids are de-duplicated so each organization's config is built once.
        List<Long> orgIds = declares.stream().map(declare -> declare.getLong("org.id")).distinct().collect(Collectors.toList());
        // putAll replaces any entries the caller already had for these organizations.
        channelInfos.putAll(getDeclareConfigByOrgId(orgIds, true, true, true));
        Map<Long, SupplierEnum> channels = new HashMap<>(8);
        for (DynamicObject declare : declares) {
            // An organization missing from getOrgInfo still gets an empty config in channelInfos.
            // Its map has no channelinfos, so its declarations get no channel.
            Map<String, Object> config = channelInfos.computeIfAbsent(declare.getLong("org.id"), key -> new HashMap<>(4));
            SupplierEnum supplier = getSupplierFromConfig(config, DeclarationMainFormBusniess.getDeclareTypeByModel3(declare));
            if (supplier != null) {
                channels.put(declare.getLong("id"), supplier);
            }
        }
        return channels;
    }

    @SuppressWarnings("unchecked")
    private static SupplierEnum getSupplierFromConfig(Map<String, Object> config, String declareType) {
        // The list holds maps as built by getChannelInfos, or the same structure parsed back from
        // JSON.
        List<Map<String, Object>> channelInfos = (List<Map<String, Object>>) config.get(KEY_CHANNELINFOS);
        if (channelInfos == null || declareType == null) {
            return null;
        }
        for (Map<String, Object> channelInfo : channelInfos) {
            // Declare type codes are compared as strings, and the first matching entry decides the
            // channel.
            if (declareType.equals(channelInfo.get(KEY_DECLARETYPE))) {
                return SupplierEnum.valueOfCode((String) channelInfo.get(KEY_CHANNELNUMBER));
            }
        }
        return null;
    }
}
