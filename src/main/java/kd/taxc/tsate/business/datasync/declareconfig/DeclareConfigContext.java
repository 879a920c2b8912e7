/*
 * SyncContext for syncing tax-bureau login configurations. Setting the config ids loads the
 * matching tsate_declare_config rows and a TsateCommonConfig with taxpayer ids preloaded, and
 * stores them as context properties. The accessors for those loaded values throw until that
 * initialisation has run.
 */
package kd.taxc.tsate.business.datasync.declareconfig;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.datasync.SyncContext;

/**
 * 税局登录配置同步上下文
 */
public class DeclareConfigContext extends SyncContext {

    /**
     * 是否初始化
     */
    private boolean isinit = false;

    /**
     * Property keys under which this context stores its values through addProp and getProp.
     */
    private static final String KEY_DECLARE_CONFIG_IDS = "KEY_DECLARE_CONFIG_IDS";

    private static final String KEY_TOOL_TSATECOMMONCONFIG = "KEY_TOOL_TSATECOMMONCONFIG";

    private static final String KEY_TARGET_DATADYNS = "KEY_TARGET_DATADYNS";

    public List<Long> getDeclareConfigIds() {
        return (List<Long>) getProp(KEY_DECLARE_CONFIG_IDS);
    }

    /**
     * The ids are stored before init runs, which matters because init reads them back through
     * getDeclareConfigIds for the taxpayer-id preload. Calling init directly without this setter
     * would preload using whatever ids were stored earlier.
     */
    public void setDeclareConfigIds(List<Long> declareConfigIds) {
        addProp(KEY_DECLARE_CONFIG_IDS, declareConfigIds);

        // 初始
        init(declareConfigIds);
    }

    /**
     * 通过id来初始化上下文
     */
    public void init(List<Long> declareConfigIds) {
        // 获取税局登录配置的数据
        QFilter q = new QFilter("id", "in", declareConfigIds);
        // Only rows whose id is in the given list are loaded. Ids with no matching row are simply
        // absent from the collection.
        DynamicObjectCollection dyns = QueryServiceHelper.query("tsate_declare_config",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,authorizationcode,sblx,enable,validatetime,taxorgan,logintype,taxusername,validatestatus,jghm,jgport,taxpassword,taxmanname,taxmanpassword,telephone,capassword,dlsf,taxmansfz,specificsubjectlogin,taxofficelocation,specificsubjecttype,accountstatus,syncstatus,synctofpy",
                new QFilter[]{q});
        addProp(KEY_TARGET_DATADYNS, dyns);

        TsateCommonConfig tsateCommonConfig = TsateCommonConfig.getInstance();
        // 预加载纳税人识别号
        tsateCommonConfig.getNsrsbh(getDeclareConfigIds(), TaxationSysEnum.CHAIN_MAINLAND.getId());
        // The singleton instance is stored after getNsrsbh has been called on it for these ids
        // under the mainland taxation system.
        addProp(KEY_TOOL_TSATECOMMONCONFIG, tsateCommonConfig);

        // Set last, so the getters below work only after the query and preload have both
        // completed.
        isinit = true;
    }

    /**
     * 获取 "税局登录配置" 集合
     */
    public DynamicObjectCollection getTargetDyns() {
        ifNotInitThrowException();
        return  (DynamicObjectCollection) getProp(KEY_TARGET_DATADYNS);
    }

    /**
     * 获取 tsateCommonConfig
     */
    public TsateCommonConfig getTsateCommonConfig() {
        ifNotInitThrowException();
        return (TsateCommonConfig) getProp(KEY_TOOL_TSATECOMMONCONFIG);
    }

    /**
     * getDeclareConfigIds is not guarded by this check, so it can return null before any ids are
     * set.
     */
    private void ifNotInitThrowException() {
        if (!isinit) {
            throw new KDBizException("context is not initalized");
        }
    }
}
