/*
 * Reads and maintains declaration configuration records in the tsate_declare_config entity for
 * each organization and tax office, and queues account-sync messages for them. A config is matched
 * to a declaring tax office by comparing top-level tax office nodes from the TsateCommonConfig
 * singleton. For special-subject logins, the office compared comes from the config's district
 * number through a district-to-top-office map; callers can fetch that map once and pass it in to
 * share it across many configs. The stored account status only ever moves upward, and sync
 * messages go only to organizations whose channels include QXY.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.msg.IMsgSender;
import kd.taxc.tsate.business.msg.MsgTypeEnum;
import kd.taxc.tsate.business.msg.TsateMsgHelper;
import kd.taxc.tsate.business.msg.msgtype.TsateAccountTaskMsg;
import kd.taxc.tsate.business.msg.sender.ThreadPoolMsgSender;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * 获取税务机关代码Business
 *
 */
public class TsateDeclareConfigBusiness {
    private static Log logger = LogFactory.getLog(TsateDeclareConfigBusiness.class);

    /**
     * 查询申报信息配置（没有传递组织）
     * @param taxOfficeIds
     * @param enable
     * @return
     */
    @Deprecated
    public static DynamicObject[] getByTaxOfficeIds(Long[] taxOfficeIds, Boolean enable) {
        // Only configs whose taxorgan is in the given array are loaded; there is no organization
        // filter, so configs of any org can be returned.
        QFilter qFilter = new QFilter("taxorgan", "in", taxOfficeIds);
        // A null enable leaves the enable state unfiltered; true matches the stored value "1" and
        // false matches "0".
        if (enable != null) {
            String enableFlag = enable ? "1" : "0";
            qFilter.and(new QFilter("enable", "=", enableFlag));
        }
        return BusinessDataServiceHelper.load("tsate_declare_config", MetadataUtil.getAllFieldString("tsate_declare_config"), new QFilter[]{qFilter});
    }

    /**
     * 根据组织查询获取有效的申报配置信息
     *
     * @param orgId
     * @param sbbTaxofficeId
     * @return
     */
    public static DynamicObject getByDeclareTaxOfficeId(Long orgId,
                                                        Long sbbTaxofficeId) {
        // Only enabled configs of this one org are candidates. The loop below returns the first
        // one whose top tax office equals the top office of the declaring office, so the result is
        // null when nothing matches or the org has no enabled config.
        QFilter qFilter = new QFilter("org", "in", orgId);
        qFilter.and("enable", "=", "1");
        DynamicObject[] configs = BusinessDataServiceHelper.load("tsate_declare_config",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,authorizationcode,sblx,enable,validatetime,taxorgan,logintype,taxusername,validatestatus,jghm,jgport,taxpassword,taxmanname,taxmanpassword,telephone,capassword,dlsf,taxmansfz,specificsubjectlogin,taxofficelocation,specificsubjecttype,accountstatus",
                new QFilter[]{qFilter});
        TsateCommonConfig tsateCfg = TsateCommonConfig.getInstance();
        // 申报税务机关顶层节点
        Long sbbTopTaxofficeId = tsateCfg.getTopTaxofficeId(sbbTaxofficeId);

        // The district map is fetched once before the loop and reused for every special-subject
        // config rather than being fetched per config.
        Map<String, Long> xzqhMaps = tsateCfg.getXzqfWithTopTaxOffice();
        for (DynamicObject config : configs) {
            // 是否为特定主体登录
            Boolean specialLogin = config.getBoolean("specificsubjectlogin");
            // 申报税务机关
            Long configDeclareTaxofficeId = config.getLong("taxorgan.id");
            // specialLogin may be null, so it is checked before unboxing. For special-subject
            // configs the office comes from the district mapping instead of taxorgan, and it can
            // be null when the district number is empty or unmapped.
            if (specialLogin != null && specialLogin) {
                configDeclareTaxofficeId = getDeclareTopTaxOfficeId(config, xzqhMaps);
            }
            // 配置税务机关顶层节点
            Long configTopTaxofficeId = tsateCfg.getTopTaxofficeId(configDeclareTaxofficeId);
            // Example: if the declaring office rolls up to top node 100 and a config's office also
            // rolls up to 100, that config is returned; a null configTopTaxofficeId never matches.
            if (configTopTaxofficeId != null && configTopTaxofficeId.equals(sbbTopTaxofficeId)) {
                return config;
            }
        }
        return null;
    }

    /**
     * 根据组织查询托管登录信息ID
     *
     * @param orgId
     * @return
     */
    public static DynamicObject getOneConfigIdByOrgId(Long orgId) {
        // Only the id field is queried, and no enable filter applies, so a disabled config can be
        // returned.
        return getOneConfigByOrgId(orgId, "id");
    }

    private static DynamicObject getOneConfigByOrgId(Long orgId, String fields) {
        // Unlike getByDeclareTaxOfficeId, no enable filter is applied here: the first config row
        // of the org is returned whatever its state.
        return QueryServiceHelper.queryOne("tsate_declare_config", fields, new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * 获取申报所属区县/号段对应的申报顶层税务机关ID
     *
     * @param tsateDeclareConfigDyn
     * @return 申报税务机关顶层节点
     */
    public static Long getDeclareTopTaxOfficeId(DynamicObject tsateDeclareConfigDyn) {
        // This overload fetches the district map on every call; when handling many configs, the
        // two-argument form with one shared map avoids the repeated fetches.
        Map<String, Long> xzqhMaps = TsateCommonConfig.getInstance().getXzqfWithTopTaxOffice();
        return getDeclareTopTaxOfficeId(tsateDeclareConfigDyn, xzqhMaps);
    }

    /**
     * 获取申报所属区县/号段对应的申报税务机关<br/>
     * 提高性能，方式：提前获取区县对应顶层的税务机关，共用一份数据
     *
     * @param tsateDeclareConfigDyn
     * @param xzqhMaps              所属区县/号段对应的申报顶层税务机关
     * @return
     */
    public static Long getDeclareTopTaxOfficeId(DynamicObject tsateDeclareConfigDyn,
                                                Map<String, Long> xzqhMaps) {
        // 是否为特定主体登录
        boolean specialSubjectLogin = tsateDeclareConfigDyn.containsProperty("specificsubjectlogin")
                ? tsateDeclareConfigDyn.getBoolean("specificsubjectlogin") : false;
        // The containsProperty guard means objects loaded without specificsubjectlogin are treated
        // as normal logins. For those, the result is the config's own taxorgan id, not a looked-up
        // top node.
        if (specialSubjectLogin) {
            // 特定主体登录，取主体所属税务机关顶层节点
            String xzqhCode = tsateDeclareConfigDyn.getString("taxofficelocation.number");
            // An empty district number yields null, and a number absent from xzqhMaps also yields
            // null through Map.get.
            if (StringUtils.isNotEmpty(xzqhCode)) {
                // 特定分支顶层税务机关
                return xzqhMaps.get(xzqhCode);
            } else {
                return null;
            }
        } else {
            return tsateDeclareConfigDyn.getLong("taxorgan.id");
        }
    }

    /**
     * 批量获取申报信息配置 Map，包装类型
     * @param ids
     * @return
     */
    public static Map<Long, DynamicObject> getDeclareIdMap(List<Long> ids) {
        // Loads full objects by primary key with every field of the entity type. The map is keyed
        // by each loaded object's id, so ids with no record are simply absent from it.
        DynamicObject[] declareConfigs = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("tsate_declare_config"));
        return Arrays.stream(declareConfigs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
    }

	/**
     * 更新托管账号状态，仅当新状态码大于库中状态码时才更新
     * @param id
     * @param status
     */
    public static void modifyTsateDeclareConfigAccountStatus(Long id,String status) {
    	// A null or empty status is treated as "0", the lowest code, so such a call can never
    	// raise the stored status.
    	if(StringUtils.isEmpty(status)) {
    		status = "0";//传递为空，则默认为0；
    	}
		QFilter q = new QFilter("id", "=", id);
        // Only the first loaded record is considered; an id with no record makes the method do
        // nothing.
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_declare_config","id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,authorizationcode,sblx,enable,validatetime,taxorgan,logintype,taxusername,validatestatus,jghm,jgport,taxpassword,taxmanname,taxmanpassword,telephone,capassword,dlsf,taxmansfz,specificsubjectlogin,taxofficelocation,specificsubjecttype,accountstatus",new QFilter[] { q });
        if (dyns.length > 0) {
        	String dbStatus = dyns[0].getString("accountstatus");
        	if(StringUtils.isEmpty(dbStatus)) {
        		dbStatus = "0";//数据库数据为空，则设置为0
        	}
            
    		// Both codes are compared as integers, so a non-numeric new or stored value makes
    		// Integer.parseInt throw NumberFormatException. Example: stored "2" with new "3" saves
    		// "3"; stored "3" with new "2", or equal codes, leave the record untouched.
    		int newCode = Integer.parseInt(status);
    		int dbCode = Integer.parseInt(dbStatus);
    		if(dbCode>=newCode) {
    			// nothing
    		}else {
    			 // update
    			 dyns[0].set("accountstatus", status);
    			 SaveServiceHelper.update(dyns);
    		}
        }
    }	
	
	
	/**
	 * 为配置了企享云通道的申报信息配置下发托管账号同步消息
	 * @param ids  申报信息配置ID，用来加载相应的组织，以便用对应的渠道
	 */
	public static void syncLoginInfoLifecycleBySupplier(List<Long> ids){
		//if declare not exist , nothing happen 
		DynamicObjectCollection dyns = QueryServiceHelper.query("tsate_declare_config", "id,org",new QFilter[] { new QFilter("id", "in",ids.toArray()) });
		// The id-to-org map drives the send loop, and orgIds gathers every found org so the tax
		// office lookup can run once over all of them.
		Map<Long,Long> configIdWithOrgId = new HashMap<Long,Long>(8);
		List<Long> orgIds = new ArrayList<Long>(8);
		for(DynamicObject dyn :dyns) {
			configIdWithOrgId.put(dyn.getLong("id"), dyn.getLong("org"));
			orgIds.add(dyn.getLong("org"));
		}
		
		// The result of the batch getTopTaxofficeId call is discarded; the call runs once over all
		// org ids before the per-org supplier checks in the loop.
		TsateCommonConfig cfg = TsateCommonConfig.getInstance();
		//caches init
		cfg.getTopTaxofficeId(orgIds);
		
		// The loop follows the caller's ids, so a repeated id sends a second message. Each config
		// whose org has the QXY channel gets one message asking QXY to run syncQsLoginInfoAction
		// under the managed-account execution type.
		for(Long id : ids) {
			Long orgId = configIdWithOrgId.get(id);
			if(orgId==null) {
				continue;
			}			
		    Set<SupplierEnum> allSupplier = cfg.getAllSupplier(orgId);
		    if(!allSupplier.contains(SupplierEnum.QXY)) {
		    	continue;
		    }
			IMsgSender sender = TsateMsgHelper.getMsgSender(MsgTypeEnum.TsateTask);
			// A new message is built for each config id, so each message carries its own
			// tsateDeclareConfigId.
			TsateAccountTaskMsg msg = new TsateAccountTaskMsg();
			msg.setAction("syncQsLoginInfoAction");
			msg.setSupplierEnum(SupplierEnum.QXY);
			msg.setActionSourceId("DeclareInfoConfigPlugin");
			msg.setExecuteTypeEnum(ExecuteTypeEnums.TGZHGL);//托管账号管理
			msg.setTsateDeclareConfigId(id);
			sender.send(msg);
		}
	}
	
	/**
	 * Follows the same flow as syncLoginInfoLifecycleBySupplier, with three differences: each
	 * message also carries the caller's params as custom extension parameters, skipped orgs are
	 * logged, and sending is switched to synchronous.
	 */
	public static void syncLoginInfoLifecycleBySupplierByParams(List<Long> ids, Map<String, Object> params) {
		DynamicObjectCollection dyns = QueryServiceHelper.query("tsate_declare_config", "id,org",new QFilter[] { new QFilter("id", "in",ids.toArray()) });
		Map<Long,Long> configIdWithOrgId = new HashMap<Long,Long>(8);
		List<Long> orgIds = new ArrayList<Long>(8);
		for(DynamicObject dyn :dyns) {
			configIdWithOrgId.put(dyn.getLong("id"), dyn.getLong("org"));
			orgIds.add(dyn.getLong("org"));
		}
		
		TsateCommonConfig cfg = TsateCommonConfig.getInstance();
		//caches init
		cfg.getTopTaxofficeId(orgIds);
		
		for(Long id : ids) {
			Long orgId = configIdWithOrgId.get(id);
			if(orgId==null) {
				continue;
			}			
		    Set<SupplierEnum> allSupplier = cfg.getAllSupplier(orgId);
		    if(!allSupplier.contains(SupplierEnum.QXY)) {
		    	logger.info("托管账号注册 - 没有配置‘企享云’通道。");
		    	continue;
		    }
			IMsgSender sender = TsateMsgHelper.getMsgSender(MsgTypeEnum.TsateTask);
			TsateAccountTaskMsg msg = new TsateAccountTaskMsg();
			msg.setAction("syncQsLoginInfoAction");
			msg.setSupplierEnum(SupplierEnum.QXY);
			msg.setActionSourceId("DeclareInfoConfigPlugin");
			msg.setExecuteTypeEnum(ExecuteTypeEnums.TGZHGL);//托管账号管理
			msg.setTsateDeclareConfigId(id);
			msg.setCustomExtParams(params);
			((ThreadPoolMsgSender) sender).setSendAsync(false);//同步发送
			// The cast above requires the TsateTask sender to be a ThreadPoolMsgSender. Because
			// send is synchronous here, the success log is reached only after send returns without
			// throwing.
			sender.send(msg);
			logger.info("托管账号注册 - 消息下发成功。");
		}		
	}	
	
}
