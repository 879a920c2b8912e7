/*
 * Drives TsateTaskMsgHandler.action with account and declaration task messages against the channel
 * fake of ChannelApiTestBase. A message without a supplier is given the supplier of a channel on
 * the org's top office, and that channel's processor then runs it. For a declaration message the
 * return's declaration type chooses between the two seeded channels. A supplier with no channel, a
 * null org or an org without channels yields null, while a bare TsateMsg throws KDBizException.
 */
package kd.taxc.tsate.business.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.ChannelApiTestBase;
import kd.taxc.tsate.business.msg.msgtype.TsateAccountTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateDelcareTaskMsg;
import kd.taxc.tsate.business.msg.msgtype.TsateMsg;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/** B8: a task message routed to its channel's processor. */
class TsateTaskMsgHandlerTest extends ChannelApiTestBase {

    /**
     * Set fresh before every test by seed, together with org.
     */
    private long office;

    private long org;

    /** An org whose top office has a QXY channel (income tax) and a Singapore one (VAT). */
    @BeforeEach
    void seed() {
        office = seedTaxOffice(0L);
        org = seedOrg("91330100MA2ABCDE1X", office);
        // Both channels sit on the same office and differ by declaration type, so the channel
        // chosen for a declaration message follows the return's type.
        seedChannel(SupplierEnum.QXY, office, DeclareTypeEnum.QYSDSJB);
        seedChannel(SupplierEnum.SINGPORE, office, DeclareTypeEnum.ZZSYBNSR);
    }

    private TsateAccountTaskMsg accountMsg(Long orgId) {
        TsateAccountTaskMsg msg = new TsateAccountTaskMsg();
        msg.setAction("syncQsLoginInfoAction");
        msg.setExecuteTypeEnum(ExecuteTypeEnums.TGZHGL);
        msg.setOrgId(orgId);
        // Each call saves a new tsate_declare_config for the seeded org, whatever org id the
        // message is given.
        msg.setTsateDeclareConfigId(save("tsate_declare_config", "org", org, "taxmanname", "zhang").getLong("id"));
        return msg;
    }

    @Test
    void messagesWithoutSupplierGoToTheOrgsChannelForTheirTask() {
        TsateAccountTaskMsg account = accountMsg(org);
        // The login sync fills in QXY as the supplier and writes one task record with execute
        // status 2.
        TaxResult synced = new TsateTaskMsgHandler().action(account);
        assertTrue(synced.isSuccess());
        assertEquals(SupplierEnum.QXY, account.getSupplierEnum());
        assertEquals("2", DB.table("tsate_declare_record").values().iterator().next().getString("executestatus"));

        TsateDelcareTaskMsg declare = new TsateDelcareTaskMsg();
        declare.setExecuteTypeEnum(ExecuteTypeEnums.ZLSB);
        declare.setAction(TsateDelcareTaskMsg.ACTION_OPENWEBPAGE);
        // The ZZSYBNSR return routes to the Singapore channel. The open-web-page action then
        // returns a URL starting with the fake's baseUrl plus /declare/web/.
        declare.setSbbid(seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31").getLong("id"));
        TaxResult web = new TsateTaskMsgHandler().action(declare);
        assertEquals(SupplierEnum.SINGPORE, declare.getSupplierEnum());
        assertTrue(String.valueOf(web.getData()).startsWith(api.baseUrl() + "/declare/web/"));
    }

    @Test
    void messagesNothingServesAreDropped() {
        TsateAccountTaskMsg yzf = accountMsg(org);
        yzf.setSupplierEnum(SupplierEnum.YZF);
        // YZF is set explicitly but has no channel on the office, so nothing runs and the result
        // is null.
        assertNull(new TsateTaskMsgHandler().action(yzf));
        assertNull(new TsateTaskMsgHandler().action(accountMsg(null)));
        // The org sits under a new root office with no channel at all.
        assertNull(new TsateTaskMsgHandler().action(accountMsg(seedOrg("no-channel", seedTaxOffice(0L)))));
        // onRecive returns true even though action gives null for this message, so the bus never
        // sees the drop.
        assertTrue(new TsateTaskMsgHandler().onRecive(accountMsg(null)));
        TsateAccountTaskMsg unknownAction = accountMsg(org);
        unknownAction.setAction("renewLoginInfoAction");
        // An action the processor does not know still reports success but writes no task record.
        assertTrue(new TsateTaskMsgHandler().action(unknownAction).isSuccess());
        assertTrue(DB.table("tsate_declare_record").isEmpty());

        // A bare TsateMsg throws, unlike the unserved messages above which return null.
        assertThrows(KDBizException.class, () -> new TsateTaskMsgHandler().action(new TsateMsg()));
    }
}
