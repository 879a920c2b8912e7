/*
 * Sends personal YBSS declarations to QXY through TsateTaskMsgHandler and checks the record, the
 * request body and what the message service collected. Before each test, a new MessageService is
 * registered with DispatchServiceHelper under the name "MessageService", and the test later looks
 * up its message by the bwlsh serial number sent to the api. run fixes the period to the whole of
 * 2024 and varies only the action and the business id. It reads the org from the test instance,
 * which is why run is not static.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.ChannelApiTestBase;
import kd.taxc.tsate.business.msg.msgtype.TsatePersonalYbssTaskMsg;
import kd.taxc.tsate.business.process.TsateTaskMsgHandler;
import kd.taxc.tsate.common.constant.SupplierEnum;
import standin.MessageService;

/** B15: the personal YBSS declaration sent to QXY with the message service's serial number. */
class QxyPersonalYbssProcessServiceTest extends ChannelApiTestBase {

    private MessageService messages;

    private long org;

    @BeforeEach
    void seed() {
        messages = new MessageService();
        DispatchServiceHelper.register("MessageService", messages);
        org = seedOrg("91330100MA2ABCDE1X", seedTaxOffice(0L));
    }

    private TaxResult run(String action, String businessId) {
        TsatePersonalYbssTaskMsg msg = new TsatePersonalYbssTaskMsg();
        msg.setSupplierEnum(SupplierEnum.QXY);
        msg.setAction(action);
        msg.setOrgId(org);
        msg.setBusinessId(businessId);
        msg.setSkssqq(date("2024-01-01"));
        msg.setSkssqz(date("2024-12-31"));
        return new TsateTaskMsgHandler().action(msg);
    }

    @Test
    void declaredReturnEndsItsRecordAndCanBeVerified() {
        // declare is expected to end its record at once, with status 2 and execute type YBSS,
        // without any refresh.
        assertTrue(run("declare", "5001").isSuccess());

        DynamicObject record = DB.table("tsate_declare_record").values().iterator().next();
        assertEquals("YBSS", record.getString("executetype"));
        assertEquals("2", record.getString("executestatus"));
        JSONObject sent = api.received("/ybss/declare").get(api.received("/ybss/declare").size() - 1);
        assertEquals("5001", sent.getString("businessId"));
        // The bwlsh value in the sent body is the key under which the message service holds the
        // collected business type and id.
        JSONObject collected = messages.getMessages().get(sent.getString("bwlsh"));
        assertEquals("ybss", collected.getString("businesstype"));
        assertEquals("5001", collected.getString("businessid"));

        // verifyPerson returns its requests as a list in the result data, and one request is
        // expected for this business id.
        List<?> requests = (List<?>) run("verifyPerson", "5001").getData();
        assertEquals(1, requests.size());
    }

    @Test
    void rejectedDeclarationFailsItsRecordAndUnknownActionIsRefused() {
        // Seeds a rejecting outcome for the org's tax number; its message must reach deallog.
        api.seed("outcome", "91330100MA2ABCDE1X", new JSONObject().fluentPut("status", "3").fluentPut("message", "申报失败"));
        run("declare", "5002");
        DynamicObject record = DB.table("tsate_declare_record").values().iterator().next();
        assertEquals("3", record.getString("executestatus"));
        assertEquals("申报失败", record.getString("deallog"));

        // An action the handler does not know throws KDBizException with a message starting with
        // the channel-call prefix, and it writes no second record.
        KDBizException refused = assertThrows(KDBizException.class, () -> run("cancel", "5002"));
        assertTrue(refused.getMessage().startsWith("通道接口调用失败："));
        assertEquals(1, DB.table("tsate_declare_record").size());
    }
}
