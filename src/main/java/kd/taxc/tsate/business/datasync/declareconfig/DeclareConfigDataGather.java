/*
 * Turns the login-configuration rows held in a DeclareConfigContext into a SyncData payload. It
 * loads organisation names and taxpayer ids in one batch for every row's org, builds one flat map
 * per row, and puts the list under "listData". Subclasses can add entries through gatherOhterData.
 */
package kd.taxc.tsate.business.datasync.declareconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.datasync.IDataGather;
import kd.taxc.tsate.business.datasync.SyncContextSupport;
import kd.taxc.tsate.business.datasync.SyncData;

/**
 * 税局登录配置数据收集
 */
public class DeclareConfigDataGather extends SyncContextSupport implements IDataGather {

    @Override
    public SyncData gatherData() {
        // The context must be a DeclareConfigContext that has already been initialised, or the
        // cast or getTargetDyns will throw.
        DeclareConfigContext ctx = (DeclareConfigContext) getContext();
        // 初始化
        Map<String, Object> map = gatherDelcareConfigData(ctx.getDeclareConfigIds());
        // 若有其他内容，需扩展
        map.putAll(gatherOhterData());

        SyncData data = new SyncData();
        // Entries from gatherOhterData are merged by putAll, so a subclass returning a "listData"
        // key replaces the configuration list.
        data.setData(map);
        return data;
    }

    /**
     * 收集 "税局登录配置单" 数据
     */
    private Map<String, Object> gatherDelcareConfigData(List<Long> ids) {
        DeclareConfigContext ctx = (DeclareConfigContext) getContext();
        DynamicObjectCollection dyns = ctx.getTargetDyns();
        // Rows come from getTargetDyns, not from the ids argument, which only sizes the list. Any
        // rows a sync condition removed from that collection are therefore left out.
        Map<String, Object> map = new HashMap<>(8);
        List<Map<String, Object>> listData = new ArrayList<>(ids.size());
        // Collects every row's org before the loop so TaxmainDomain can load them all in one call
        // instead of querying once per row.
        List<Long> orgIds = dyns.stream().map(dyn -> dyn.getLong("org")).collect(Collectors.toList());
        // 提前查询一下 纳税人识别号
        TaxmainDomain taxmainTool = new TaxmainDomain();
        // Extends the standard taxpayer fields with the tax-org entry and its unified social
        // credit code, which getNsrsbh can then use.
        String fileds = TaxcMainConstant.TAXC_ORG_MAIN_FILED + ",taxorgentry,taxorgentry.entry_unifiedsocialcode";
        // 设置查询字段
        taxmainTool.setQueryFileds(fileds);
        // 加载全量的组织纳税人识别号,后续无需再查询
        taxmainTool.loadByOrgIds(orgIds);
        // 遍历集合，填充内容
        for (DynamicObject dyn : dyns) {
            // One map per configuration row. Its name and taxpayer id come from the preloaded org
            // data under the mainland taxation system, and the remaining values are copied from
            // the row.
            Map<String, Object> item = new HashMap<>(8);
            // 获取组织ID
            Long orgId = dyn.getLong("org");
            item.put("nsrmc", taxmainTool.getOrgName(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId()));
            item.put("nsrsbh", taxmainTool.getNsrsbh(orgId, TaxationSysEnum.CHAIN_MAINLAND.getId()));
            item.put("logintype", dyn.getString("logintype"));
            item.put("telephone", dyn.getString("telephone"));
            item.put("taxusername", dyn.getString("taxusername"));
            item.put("taxpassword", dyn.getString("taxpassword"));
            item.put("taxmanname", dyn.getString("taxmanname"));
            item.put("taxmanpassword", dyn.getString("taxmanpassword"));
            item.put("dlsf", dyn.getString("dlsf"));
            item.put("taxmansfz", dyn.getString("taxmansfz"));
            // Tax organ and office location are passed as long ids, not as objects.
            item.put("taxorgan", dyn.getLong("taxorgan"));
            item.put("taxofficelocation", dyn.getLong("taxofficelocation"));
            listData.add(item);
        }
        map.put("listData", listData);
        return map;
    }

    /**
     * 若你需要在同步时包含额外数据，请实现此处
     */
    protected Map<String, Object> gatherOhterData() {
        // The default contributes nothing, leaving the payload as just "listData".
        return new HashMap<>(0);
    }
}
