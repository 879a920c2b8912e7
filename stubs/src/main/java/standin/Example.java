// The example that plays the host's part: it seeds the platform stand-in, starts the channels' API
// stand-in and calls the project the way its callers (forms, operations, scheduled tasks) do.
package standin;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.taxc.tsate.business.TsateTgzhRegisterTask;
import kd.taxc.tsate.business.TsateTgzhzcBusiness;
import kd.taxc.tsate.business.checklist.CheckListCompareBusiness;
import kd.taxc.tsate.business.declare.DirectDeclareServiceImpl;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

public class Example {

    public static void main(String[] args) throws Exception {
        ChannelApiServer api = ChannelApiServer.start();
        try {
            run(api);
        } finally {
            api.stop();
        }
    }

    private static void run(ChannelApiServer api) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Date from = day.parse("2024-01-01"), to = day.parse("2024-01-31");

        // The host's data: one org, its tax office and audited tax main, a QXY channel for VAT
        // returns at that office, the task types, a login config and two VAT returns.
        save("bos_org", "id", 100L, "number", "ORG01", "name", "Example Co.");
        save("bastax_taxorgan", "id", 200L, "number", "13300000000", "name", "Example Tax Office", "parent", 0L);
        save("bastax_taxorg", "id", 210L, "org", 100L, "taxpayer", "Example Co.", "unifiedsocialcode", "91330100MA2ABCDE1X");
        save("tctb_tax_main", "id", 300L, "orgid", 100L, "taxorg", 210L, "taxationsys", 1L, "taxoffice", 200L,
                "status", "C", "enable", "1", "istaxpayer", true);
        save("tsate_supplier", "id", SupplierEnum.QXY.getId(), "number", SupplierEnum.QXY.getCode(), "name", "QXY");
        DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("tsate_declare_channel");
        channel.set("id", 400L);
        channel.set("enable", "1");
        channel.set("declarechannel", SupplierEnum.QXY.getId());
        channel.getDynamicObjectCollection("taxorgancopy").addNew().set("fbasedataid", 200L);
        channel.getDynamicObjectCollection("taxtypecopy").addNew().set("fbasedataid", "zzsybnsr");
        SaveServiceHelper.save(new DynamicObject[]{channel});
        for (ExecuteTypeEnums type : new ExecuteTypeEnums[]{ExecuteTypeEnums.ZLSB, ExecuteTypeEnums.TGZHGL}) {
            save("tsate_tasktype", "id", type.getId(), "number", type.getExecuteType(), "name", type.getExecuteType());
        }
        save("tsate_param_setting", "id", 500L, "key", "qxy_api_host", "value", api.baseUrl(), "type", "string");
        save("tsate_declare_config", "id", 600L, "billno", "CFG-01", "org", 100L, "taxorgan", 200L, "enable", "1",
                "logintype", "3", "taxmanname", "zhang", "taxmanpassword", "secret", "telephone", "13800000000",
                "dlsf", "1", "specificsubjectlogin", "0");
        save("tcvat_nsrxx", "id", 701L, "billno", "VAT-01", "org", 100L, "nsrmc", "Example Co.", "type", "zzsybnsr",
                "skssqq", from, "skssqz", to, "billstatus", "C", "declarestatus", "editing", "paystatus", "unpaid",
                "taxauthority", 200L);
        save("tcvat_nsrxx", "id", 702L, "billno", "VAT-02", "org", 100L, "nsrmc", "Example Co.", "type", "zzsybnsr",
                "skssqq", from, "skssqz", to, "billstatus", "A", "declarestatus", "editing", "paystatus", "unpaid",
                "taxauthority", 200L);

        // A declaration form: validate both returns, then send the ones that passed.
        DirectDeclareServiceImpl declareService = new DirectDeclareServiceImpl();
        List<Map<String, Object>> checks = declareService.validateDeclareData(Arrays.asList(701L, 702L));
        System.out.println("validateDeclareData -> " + checks);
        List<Long> passed = new ArrayList<>(Arrays.asList(701L, 702L));
        for (Map<String, Object> check : checks) {
            if (Boolean.TRUE.equals(check.get("isfail"))) {
                passed.remove(check.get("sbbid"));
            }
        }
        System.out.println("sendTask" + passed + " -> " + declareService.sendTask(passed));
        show("tcvat_nsrxx", "id,billno,billstatus,declarestatus,declaremethod");

        // The hosted-account wizard: start the registration task for the login config (QXY reports
        // the account as active).
        api.seed("company", "91330100MA2ABCDE1X", new JSONObject().fluentPut("accountStatus", "1"));
        String jobId = TsateTgzhzcBusiness.dispatch("tsate", TsateTgzhRegisterTask.class,
                Collections.singletonMap("paramsid", (Object) 600L));
        System.out.println("dispatch(TsateTgzhRegisterTask) -> job " + jobId);
        api.received("/account/sync").forEach(body -> System.out.println("  QXY API got /account/sync for "
                + body.getString("nsrsbh") + " account " + body.getString("account")));
        show("tsate_declare_config", "id,billno,accountstatus");
        show("tsate_qxy_account", null);
        show("tsate_declare_register", "id,nsrsbh,authorizationcode,channel");

        // A downloaded checklist of the org for January, compared with the declarations the
        // platform's declaration query list shows.
        save("bd_taxcategory", "id", 801L, "number", "001", "name", "增值税");
        save("bd_taxcategory", "id", 802L, "number", "003", "name", "企业所得税");
        save("bd_taxcategory", "id", 803L, "number", "035", "name", "财务报表");
        save("tsate_declare_query_list", "id", 901L, "org", 100L, "type", "zzsybnsr", "skssqq", from, "skssqz", to,
                "billstatus", "C", "declarestatus", "declared");
        save("tsate_declare_query_list", "id", 902L, "org", 100L, "type", "qysdsjb", "skssqq", from, "skssqz", to,
                "billstatus", "C", "declarestatus", "editing");
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("tsate_checklist_group");
        group.set("id", 1000L);
        group.set("org", 100L);
        Object[][] entries = {{801L, "1", "已申报"}, {802L, "1", "已申报"}, {803L, "0", "未申报"}};
        for (Object[] e : entries) {
            DynamicObject row = group.getDynamicObjectCollection("checklist").addNew();
            row.set("zsxm", e[0]);
            row.set("skssqq", from);
            row.set("skssqz", to);
            row.set("sbzt", e[1]);
            row.set("sbjg", e[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{group});
        CheckListCompareBusiness.compare(Collections.singletonList(1000L));
        for (DynamicObject row : DB.findById(1000L).getDynamicObjectCollection("checklist")) {
            System.out.println("  checklist " + row.getString("zsxm.number") + " " + row.getString("zsxm.name")
                    + " sbjg=" + row.getString("sbjg") + " -> compareresult=" + row.getString("compareresult"));
        }

        System.out.println("task records (tsate_declare_record):");
        show("tsate_declare_record", "id,billno,org,type,sbbid,executetype,tasktype,executestatus,channel,declarechannel");
        System.out.println("events:");
        EventServiceHelper.getEvents().forEach(event -> System.out.println("  " + event[0] + " " + event[1]));
        System.out.println("jobs:");
        JobClient.getJobs().forEach(job -> System.out.println("  " + job.getTaskClassname() + " params=" + job.getParams()
                + " progress=" + job.getProgress() + " customData=" + job.getCustomData()));
    }

    private static void save(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /** Prints the stored objects of an entity, with the given fields or all of them. */
    private static void show(String entity, String fields) {
        for (DynamicObject obj : DB.table(entity).values()) {
            StringBuilder line = new StringBuilder("  " + entity);
            for (String f : fields == null ? obj.getPropertyNames().toArray(new String[0]) : fields.split(",")) {
                line.append(' ').append(f).append('=').append(obj.get(f));
            }
            System.out.println(line);
        }
    }
}
