/*
 * Decides whether a login-configuration sync should run, and narrows the context's rows to those
 * that should be synced. It first requires the root org's "bdm" application parameter
 * "syncaccountway" to equal "1". It then sorts each row into pass or fail by its synctofpy flag
 * and drops failing rows from the context's collection, so later gathering sees only the passing
 * rows.
 */
package kd.taxc.tsate.business.datasync.declareconfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tsate.business.datasync.ISyncCondition;
import kd.taxc.tsate.business.datasync.SyncContextSupport;

/**
 * 税局登录配置信息同步条件
 * 1、判断是否需要同步
 * 2、过滤出需要同步的“税局登录配置“
 */
public class DeclareConfigSyncCondition extends SyncContextSupport implements ISyncCondition {

    private static Log logger = LogFactory.getLog(DeclareConfigSyncCondition.class);

    /**
     * Ids accepted and rejected by check. These lists are never cleared, so calling check more
     * than once on the same instance appends again.
     */
    private List<Long> checkpass = new ArrayList<>(10);

    private List<Long> checkfail = new ArrayList<>(10);

    @Override
    public boolean check() {
        // 判断发票云参数是否开启同步
        String syncFlag = (String) SystemParamUtil.getAppParameter("bdm", "syncaccountway",
                OrgUnitServiceHelper.getRootOrgId());
        // Any value other than "1", including null, turns the whole sync off before any row is
        // examined.
        if (!"1".equals(syncFlag)) {
            logger.info("发票云参数未开启同步");
            return false;
        }

        // 过滤未开启同步的税局登录配置
        DeclareConfigContext ctx = (DeclareConfigContext) getContext();
        DynamicObjectCollection dyns = ctx.getTargetDyns();
        for (Iterator<DynamicObject> it = dyns.iterator(); it.hasNext(); ) {
            DynamicObject dyn = it.next();
            // 是否有开启同步
            Boolean synctofpy = dyn.getBoolean("synctofpy");
            // A null flag counts as not enabled. For example, rows flagged true, null and false
            // give one pass id and two fail ids, leave one row in the collection, and return true.
            if (synctofpy != null && synctofpy) {// 同步
                checkpass.add(dyn.getLong("id"));
            } else {
                // Removal goes through the iterator, which changes the collection returned by
                // getTargetDyns that DeclareConfigDataGather later reads.
                checkfail.add(dyn.getLong("id"));
                // 从集合中过滤
                it.remove();
                logger.info(dyn.getLong("id") + "税局登录配置未开启同步");
            }
        }
        // The check passes only if at least one row remains after filtering.
        if (dyns.size() > 0) {
            return true;
        }
        return false;
    }

    public List<Long> getCheckpass() {
        return checkpass;
    }

    public void setCheckpass(List<Long> checkpass) {
        this.checkpass = checkpass;
    }

    public List<Long> getCheckfail() {
        return checkfail;
    }

    public void setCheckfail(List<Long> checkfail) {
        this.checkfail = checkfail;
    }
}
