/*
 * Gives every test class a shared setup and seed helpers. Before each test the platform store,
 * scheduled jobs, recorded events and plugin proxies are cleared and the request context is unset,
 * so no data or context carries over between tests. Tests then build their data bottom-up: a tax
 * office, then an org whose tax subject points at that office, then a channel row that binds a
 * supplier and declare types to a top office, then declarations of the org at the office. Each
 * helper saves through SaveServiceHelper and returns the saved object or its id, so later helpers
 * can take those ids as references.
 */
package kd.taxc.tsate.business;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.extplugin.PluginProxy;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.declare.DirectDeclareServiceImpl;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * Base of the tests: each test starts on an empty platform store with a fresh request context,
 * and seeds its own data through the platform calls.
 */
public abstract class StoreTestBase {

    /**
     * Runs before every test of every subclass, so each test sees only the rows it seeds itself.
     */
    @BeforeEach
    void clearPlatform() {
        DB.clearStore();
        JobClient.clear();
        EventServiceHelper.clearEvents();
        PluginProxy.clear();
        RequestContext.set(null);
    }

    /** Saves a new object of the entity with the given name/value pairs and returns it as stored. */
    protected static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Pairs are read two at a time. An odd-length array throws ArrayIndexOutOfBoundsException
        // on the last name, and a non-String name throws ClassCastException; e.g. ("name",
        // "office", "parent", 0L) sets name, then parent.
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        // Returns element 0 of the save result rather than obj, so callers get the object as the
        // store hands it back, including its assigned id.
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    /** A date from its "yyyy-MM-dd" text. */
    protected static Date date(String text) {
        try {
            // A new SimpleDateFormat is made per call because the class is not thread-safe.
            // Parsing is lenient by default, so "2021-13-01" rolls over to 2022-01-01 instead of
            // failing, and the result is midnight in the default time zone.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            // Wraps the checked ParseException so the helper can be used in field initialisers and
            // inline arguments; the message is the text that failed.
            throw new IllegalArgumentException(text, e);
        }
    }

    /** The failure messages of declaring the declarations, by declaration id. */
    protected static Map<Long, String> failures(Long... ids) {
        Map<Long, String> fails = new HashMap<>();
        // Declarations that pass validation produce no entry, so an empty map means every given id
        // was accepted; a later entry for the same sbbid overwrites an earlier one.
        for (Map<String, Object> info : new DirectDeclareServiceImpl().validateDeclareData(Arrays.asList(ids))) {
            fails.put((Long) info.get("sbbid"), (String) info.get("failmsg"));
        }
        return fails;
    }

    /** A tax office (bastax_taxorgan) under the parent office (0 for a top office); returns its id. */
    protected static long seedTaxOffice(long parentId) {
        return save("bastax_taxorgan", "name", "office", "parent", parentId).getLong("id");
    }

    /**
     * An org: its tax org (bastax_taxorg, whose id is the org id; name, and the name as unified social
     * code) and an audited taxpayer tax subject (tctb_tax_main) of the mainland tax system at the tax
     * office; returns the org id.
     */
    protected static long seedOrg(String name, long taxofficeId) {
        // The unified social code is set equal to the name, so tests that look an org up by
        // taxpayer number pass the name they seeded.
        DynamicObject org = save("bastax_taxorg", "name", name, "number", name, "unifiedsocialcode", name,
                "istaxpayer", true, "enable", "1", "status", "C");
        long orgId = org.getLong("id");
        // The org field can point at the org's own id only after the first save has assigned that
        // id, hence the second save.
        org.set("org", orgId);
        SaveServiceHelper.save(new DynamicObject[]{org});
        // The tax subject refers to the same id through both orgid and taxorg and names the
        // office, so lookups by org or by taxpayer number reach the office through this row.
        save("tctb_tax_main", "orgid", orgId, "taxorg", orgId, "status", "C", "enable", "1", "istaxpayer", true,
                "taxationsys", TaxationSysEnum.CHAIN_MAINLAND.getId(), "taxoffice", taxofficeId);
        return orgId;
    }

    /** An enabled channel (tsate_declare_channel) of the supplier for the declare types at the (top) tax office. */
    protected static DynamicObject seedChannel(SupplierEnum supplier, long officeId, DeclareTypeEnum... types) {
        DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("tsate_declare_channel");
        channel.set("enable", "1");
        // The channel reference is an unsaved tsate_channel object carrying only the supplier
        // enum's id and code, which is all that code reading the channel's id or number needs.
        DynamicObject base = new DynamicObject(new DynamicObjectType("tsate_channel"));
        base.set("id", supplier.getId());
        base.set("number", supplier.getCode());
        channel.set("declarechannel", base);
        // Exactly one office is bound, and each type becomes its own taxtypecopy row, so passing
        // no types gives a channel that covers no declare type.
        channel.getDynamicObjectCollection("taxorgancopy").addNew().set("fbasedataid", officeId);
        for (DeclareTypeEnum type : types) {
            channel.getDynamicObjectCollection("taxtypecopy").addNew().set("fbasedataid", type.getId());
        }
        return SaveServiceHelper.save(new DynamicObject[]{channel})[0];
    }

    /** A tax office whose enabled channel row for the declare type names no channel; returns the office id. */
    protected static long channelRowWithoutChannel(DeclareTypeEnum type) {
        // The office is a top office (parent 0), and the row leaves declarechannel unset, which
        // lets tests cover a row that matches office and type but names no supplier.
        long office = seedTaxOffice(0L);
        DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("tsate_declare_channel");
        channel.set("enable", "1");
        channel.getDynamicObjectCollection("taxorgancopy").addNew().set("fbasedataid", office);
        channel.getDynamicObjectCollection("taxtypecopy").addNew().set("fbasedataid", type.getId());
        SaveServiceHelper.save(new DynamicObject[]{channel});
        return office;
    }

    /** The task type (tsate_tasktype) of the execute type, under its preset id. */
    protected static void seedTaskType(ExecuteTypeEnums type) {
        // Saves with an explicit id so that lookups by the enum id find this row; because the
        // store is cleared before each test, call it once per test for each type needed.
        save("tsate_tasktype", "id", type.getId(), "number", type.getExecuteType(), "name", type.getKey());
    }

    /**
     * A 3.0 declaration (tpo_declare_main_tsc) of the org at the tax office: audited, not declared, unpaid;
     * the name/value pairs set further fields or replace these.
     */
    protected static DynamicObject seedDeclare(long orgId, long taxofficeId, DeclareTypeEnum type, String from, String to, Object... nameValues) {
        DynamicObject declare = BusinessDataServiceHelper.newDynamicObject("tpo_declare_main_tsc");
        // loadSingle reads the org's name, so seedOrg must already have run for this orgId. billno
        // joins the type code and the start text, e.g. code X with from 2021-01-01 gives
        // SBB-X-2021-01-01, so two seeds with the same type and start share a billno.
        Object[] defaults = {"org", orgId, "nsrmc", BusinessDataServiceHelper.loadSingle(orgId, "bastax_taxorg").getString("name"),
                "templatetype", type.getCode(), "taxauthority", taxofficeId, "skssqq", date(from), "skssqz", date(to),
                "billstatus", "C", "declarestatus", "editing", "paystatus", "unpaid", "billno", "SBB-" + type.getCode() + "-" + from};
        // Defaults are applied first and the caller's pairs second, so a caller pair with the same
        // field name overwrites the default.
        for (Object[] pairs : new Object[][]{defaults, nameValues}) {
            for (int i = 0; i < pairs.length; i += 2) {
                declare.set((String) pairs[i], pairs[i + 1]);
            }
        }
        return SaveServiceHelper.save(new DynamicObject[]{declare})[0];
    }
}
