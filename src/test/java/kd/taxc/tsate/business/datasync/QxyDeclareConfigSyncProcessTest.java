/*
 * Checks QxyDeclareConfigSyncProcess.syncToFpy. It sends login configs marked synctofpy to the
 * account sync service registered through DispatchServiceHelper. It writes the outcome as
 * syncstatus to both the config and the tsate_declare_config_all record with the matching number.
 * The bdm parameter syncaccountway works as a switch: "0" sends nothing and writes no API log. A
 * sent config gets "1" and a rejected one "2", while configs that are not sent keep "0".
 */
package kd.taxc.tsate.business.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.business.datasync.declareconfig.qxy.QxyDeclareConfigSyncProcess;
import standin.AllEleAccountSyncServiceImpl;

/** A24: login configs synced to the invoice cloud, syncstatus written back. */
class QxyDeclareConfigSyncProcessTest extends StoreTestBase {

    /** A top office listed in the channel's city table. */
    private static final long ZHEJIANG = 1010868748401298555L;

    /**
     * A new recording service for each test; it collects the accounts it receives, keyed by
     * taxpayer number and tax man name.
     */
    private AllEleAccountSyncServiceImpl service;

    private long org;

    @BeforeEach
    void seed() {
        service = new AllEleAccountSyncServiceImpl();
        // Registered under the name the process dispatches to, so the accounts it sends land in
        // this instance.
        DispatchServiceHelper.register("AllEleAccountSyncServiceImpl", service);
        save("bastax_taxorgan", "id", ZHEJIANG, "name", "zhejiang", "parent", 0L);
        org = seedOrg("91330100MA2ABCDE1X", ZHEJIANG);
        // The key shows up as appKey in the sent account; the secret must not appear in the logged
        // request.
        save("tsate_param_setting", "key", "qxy_app_key", "value", "k1");
        save("tsate_param_setting", "key", "qxy_app_secret", "value", "s1");
    }

    private static void syncSwitch(String value) {
        // Stored as an app parameter of org 1; the tests write "1" to send and "0" to send
        // nothing.
        save("bos_app_parameter", "appnumber", "bdm", "org", 1L, "key", "syncaccountway", "value", value);
    }

    /** A login config and its unified record, both with syncstatus "0". */
    private long config(String billno, boolean synctofpy, String password) {
        // The unified record is linked only through its number, which equals the config's billno.
        save("tsate_declare_config_all", "number", billno, "syncstatus", "0");
        return save("tsate_declare_config", "billno", billno, "org", org, "taxorgan", ZHEJIANG, "synctofpy", synctofpy,
                "syncstatus", "0", "logintype", "3", "taxmanname", "zhang", "taxmanpassword", password, "dlsf", "2").getLong("id");
    }

    private static String status(String entity, String field, Object value) {
        // Returns the syncstatus of the first row whose field equals value; get() fails the test
        // if no row matches.
        return DB.table(entity).values().stream().filter(d -> value.equals(d.get(field))).findFirst().get().getString("syncstatus");
    }

    @Test
    void syncedConfigsMarkedSuccessOthersUntouched() {
        syncSwitch("1");
        long on = config("CFG-A", true, "secret");
        long off = config("CFG-B", false, "secret");

        // Both ids are passed, but only the synctofpy config is sent.
        QxyDeclareConfigSyncProcess.syncToFpy(Arrays.asList(on, off));

        // The account key joins the taxpayer number and tax man name with "|".
        JSONObject account = service.getAccounts().get("91330100MA2ABCDE1X|zhang");
        assertEquals("3", account.getString("loginType"));
        assertFalse(account.getString("cityName").isEmpty());
        assertEquals("01", account.getString("etaxRoleType"));
        assertEquals("k1", account.getString("appKey"));
        assertEquals("1", status("tsate_declare_config", "id", on));
        assertEquals("1", status("tsate_declare_config_all", "number", "CFG-A"));
        assertEquals("0", status("tsate_declare_config", "id", off));
        assertEquals("0", status("tsate_declare_config_all", "number", "CFG-B"));
        // The request stored in tsate_api_log has the password and app secret masked as "******".
        String logged = DB.table("tsate_api_log").values().iterator().next().getString("req_tag");
        assertTrue(logged.contains("******"));
        assertFalse(logged.contains("secret") || logged.contains("s1"));
    }

    @Test
    void rejectedSyncMarksFailureAndSwitchOffSendsNothing() {
        // The empty password is what makes this config fail once the switch is on.
        long cfg = config("CFG-A", true, "");
        long off = config("CFG-B", false, "secret");
        // The switch is set after seeding; with "0" the config keeps "0" and nothing is logged.
        syncSwitch("0");
        QxyDeclareConfigSyncProcess.syncToFpy(Collections.singletonList(cfg));
        assertEquals("0", status("tsate_declare_config", "id", cfg));
        assertTrue(DB.table("tsate_api_log").isEmpty());

        // Removes the "0" setting before saving "1", so only one switch value is stored.
        DB.table("bos_app_parameter").clear();
        syncSwitch("1");
        QxyDeclareConfigSyncProcess.syncToFpy(Arrays.asList(cfg, off));
        // The rejected config and its record get "2", the config without synctofpy keeps "0", and
        // no account reaches the service.
        assertEquals("2", status("tsate_declare_config", "id", cfg));
        assertEquals("0", status("tsate_declare_config", "id", off));
        assertEquals("2", status("tsate_declare_config_all", "number", "CFG-A"));
        assertTrue(service.getAccounts().isEmpty());
    }
}
