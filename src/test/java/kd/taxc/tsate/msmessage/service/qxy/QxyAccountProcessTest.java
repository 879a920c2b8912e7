/*
 * Drives TsateTaskMsgHandler with QXY account task messages and checks what ends up in the store
 * and in the requests the api records. Before each test, an area setting maps base area 330100 to
 * QXY code 3301, and an org is seeded with tax number NSRSBH. run builds each message from an
 * execute type, an action and a config id. The personal-account test follows a successful sync
 * through to the request's areaCode, the saved tsate_qxy_gsaccount row and the declare record. The
 * other test shows a failing hosted-account sync, and then calls with no config id being refused
 * before any record is written.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.ChannelApiTestBase;
import kd.taxc.tsate.business.msg.msgtype.TsateAccountTaskMsg;
import kd.taxc.tsate.business.process.TsateTaskMsgHandler;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/** B10/B11: hosted- and personal-account login info synced to QXY by a task message. */
class QxyAccountProcessTest extends ChannelApiTestBase {

    /**
     * The org's tax number; the personal test also seeds the api's company entry under it and
     * expects it back on the saved account.
     */
    private static final String NSRSBH = "91330100MA2ABCDE1X";

    private long org;

    /**
     * Runs before each test, so both tests have the area setting and the org; qxynumber 3301 is
     * the value the personal sync is expected to send as areaCode and to save as qxydq.
     */
    @BeforeEach
    void seed() {
        save("tsate_areainfo_setting", "baseareanumber", "330100", "qxynumber", "3301", "enable", "1");
        org = seedOrg(NSRSBH, seedTaxOffice(0L));
    }

    /**
     * Builds a QXY account message and hands it to a new handler. configId is the declare-config
     * row to sync; a null makes the handler throw KDBizException instead of returning a result.
     */
    private static TaxResult run(ExecuteTypeEnums type, String action, Long configId) {
        TsateAccountTaskMsg msg = new TsateAccountTaskMsg();
        msg.setAction(action);
        msg.setSupplierEnum(SupplierEnum.QXY);
        msg.setExecuteTypeEnum(type);
        msg.setTsateDeclareConfigId(configId);
        return new TsateTaskMsgHandler().action(msg);
    }

    /**
     * Reads the first declare record; each test expects one record at most.
     */
    private static DynamicObject record() {
        return DB.table("tsate_declare_record").values().iterator().next();
    }

    @Test
    void personalAccountSyncKeepsTheAreaAccount() {
        // Seeds the company the api returns for this tax number: djxh 10111 must come back on the
        // saved account, and the api's qyId must come back as qyid.
        api.seed("company", NSRSBH, new JSONObject().fluentPut("djxh", "10111").fluentPut("taxOffice", "HZ"));
        long cfg = save("tsate_declare_config_per", "org", org, "realnameaccount", "li", "realnamepassword", "pw", "enable", "1").getLong("id");

        assertTrue(run(ExecuteTypeEnums.SHYZ, "syncGsLoginInfoAction", cfg).isSuccess());

        // The last /gsaccount/sync body must carry area code 3301, taken from the seeded area
        // setting.
        assertEquals("3301", api.received("/gsaccount/sync").get(api.received("/gsaccount/sync").size() - 1).getString("areaCode"));
        DynamicObject account = DB.table("tsate_qxy_gsaccount").values().iterator().next();
        assertEquals(NSRSBH, account.getString("nsrsbh"));
        assertEquals("3301", account.getString("qxydq"));
        assertEquals("10111", account.getString("djxh"));
        assertEquals(api.held("company", NSRSBH).getString("qyId"), account.getString("qyid"));
        // The record takes the message's execute type, and a successful sync leaves it at status
        // 2.
        assertEquals(ExecuteTypeEnums.SHYZ.getExecuteType(), record().getString("executetype"));
        assertEquals("2", record().getString("executestatus"));
    }

    @Test
    void refusedLoginInfoFailsTheTaskAndMissingConfigIdIsRefused() {
        // A hosted-account config with logintype 3 and no account or password fields; syncing it
        // is expected to fail.
        long cfg = save("tsate_declare_config", "org", org, "logintype", "3").getLong("id");

        TaxResult result = run(ExecuteTypeEnums.TGZHGL, "syncQsLoginInfoAction", cfg);

        assertFalse(result.isSuccess());
        // A failure comes back as a result, not an exception. Its message starts with the traceid
        // prefix, the same text is written to the record's deallog, and the status becomes 3.
        assertTrue(result.getMessage().startsWith("任务执行异常(traceid-"));
        assertEquals("3", record().getString("executestatus"));
        assertEquals(result.getMessage(), record().getString("deallog"));
        // Nothing is saved to tsate_qxy_account when the sync fails.
        assertTrue(DB.table("tsate_qxy_account").isEmpty());

        // A null config id throws KDBizException for both actions, and neither call adds a record
        // beyond the failed one, so the count stays at 1.
        assertThrows(KDBizException.class, () -> run(ExecuteTypeEnums.TGZHGL, "syncQsLoginInfoAction", null));
        assertThrows(KDBizException.class, () -> run(ExecuteTypeEnums.SHYZ, "syncGsLoginInfoAction", null));
        assertEquals(1, DB.table("tsate_declare_record").size());
    }
}
