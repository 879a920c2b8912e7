/*
 * Tests scheduled payment on tcvat_nsrxx declarations. support checks orgs, validateYyjk and
 * validateCancelYyjk return messages keyed by id, and updateStatusByYyjk and
 * updateStatusByCancelYyjk set or clear paytype and paydate. Org ZJ sits under an office created
 * with the zhejiang organ as its argument, and the ZWY channel for ZZSYBNSR is seeded on that
 * organ.
 */
package kd.taxc.tsate.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

class SchedulePayServiceImplTest extends StoreTestBase {

    /**
     * Id of the zhejiang tax organ row saved in seed; it is passed when creating org ZJ's office
     * and used as the channel's office.
     */
    private static final long ZHEJIANG = 1010868748401298555L;

    private long zjOrg;

    @BeforeEach
    void seed() {
        save("bastax_taxorgan", "id", ZHEJIANG, "name", "zhejiang", "parent", 0L);
        long hangzhou = seedTaxOffice(ZHEJIANG);
        zjOrg = seedOrg("org ZJ", hangzhou);
        seedChannel(SupplierEnum.ZWY, ZHEJIANG, DeclareTypeEnum.ZZSYBNSR);
    }

    /** A 2.0 declaration (tcvat_nsrxx) of the org, not declared, with tax to pay. */
    private static long nsrxx(long org, String from, Object... nameValues) {
        // The period ends on day 28 of the start month: for "2024-01-01", substring(0, 8) is
        // "2024-01-" and skssqz becomes 2024-01-28.
        Object[] base = {"org", org, "nsrmc", "org", "type", "zzsybnsr", "skssqq", date(from), "skssqz", date(from.substring(0, 8) + "28"),
                "declarestatus", "editing", "paystatus", "unpaid", "bqybtse", new BigDecimal("10")};
        // Extra pairs go after the base ones; the tests rely on a later pair winning, for example
        // "declarestatus", "declared" replacing editing.
        Object[] all = Arrays.copyOf(base, base.length + nameValues.length);
        System.arraycopy(nameValues, 0, all, base.length, nameValues.length);
        return save("tcvat_nsrxx", all).getLong("id");
    }

    @Test
    void zhejiangZwyDeclarationIsScheduledAndTheScheduleCancelled() {
        long id = nsrxx(zjOrg, "2024-01-01");
        SchedulePayServiceImpl service = new SchedulePayServiceImpl();

        assertTrue(service.support(Collections.singletonList(zjOrg)));
        assertTrue(service.validateYyjk(Collections.singletonList(id)).isEmpty());
        // Scheduling sets paytype 2 and the chosen pay date on the declaration.
        List<Map<String, Object>> set = service.updateStatusByYyjk(Collections.singletonList(id), date("2024-02-15"));
        assertEquals(false, set.get(0).get("isfail"));
        DynamicObject declare = DB.table("tcvat_nsrxx").get(id);
        assertEquals("2", declare.getString("paytype"));
        assertEquals(date("2024-02-15"), declare.getDate("paydate"));

        assertTrue(service.validateCancelYyjk(Collections.singletonList(id)).isEmpty());
        // Cancelling expects a pay record for the declaration; with paystatus 0 the cancel
        // succeeds.
        save("bdtaxr_pay_record", "sbbid", id, "paytype", "2", "paystatus", "0");
        service.updateStatusByCancelYyjk(Collections.singletonList(id));
        declare = DB.table("tcvat_nsrxx").get(id);
        // Cancelling clears paytype and paydate, returns paystatus to unpaid and deletes the pay
        // record.
        assertEquals("", declare.getString("paytype"));
        assertNull(declare.getDate("paydate"));
        assertEquals("unpaid", declare.getString("paystatus"));
        assertTrue(DB.table("bdtaxr_pay_record").isEmpty());
    }

    @Test
    void scheduleNeedsZhejiangAndZwyAndAnUndeclaredDeclarationWithTaxToPay() {
        // The office is created with argument 0L instead of the zhejiang organ, and ZWY is seeded
        // on it, so org X is expected to be unsupported anyway.
        long otherOffice = seedTaxOffice(0L);
        long otherOrg = seedOrg("org X", otherOffice);
        seedChannel(SupplierEnum.ZWY, otherOffice, DeclareTypeEnum.ZZSYBNSR);
        long elsewhere = nsrxx(otherOrg, "2024-01-01");
        long declared = nsrxx(zjOrg, "2024-02-01", "declarestatus", "declared");
        long nothingToPay = nsrxx(zjOrg, "2024-03-01", "bqybtse", BigDecimal.ZERO);
        SchedulePayServiceImpl service = new SchedulePayServiceImpl();

        assertFalse(service.support(Collections.singletonList(otherOrg)));
        Map<String, Object> info = service.updateStatusByYyjk(Collections.singletonList(elsewhere), date("2024-02-15")).get(0);
        assertEquals(true, info.get("isfail"));
        assertTrue(((String) info.get("failmsg")).endsWith(" 仅支持浙江地区或账无忧通道。"));
        // The refused declaration keeps a null paytype.
        assertNull(DB.table("tcvat_nsrxx").get(elsewhere).get("paytype"));

        Map<Long, String> errors = service.validateYyjk(Arrays.asList(declared, nothingToPay));
        assertTrue(errors.get(declared).startsWith("只有申报状态为“未申报”或“申报失败”的记录，才能预约缴款："));
        assertTrue(errors.get(nothingToPay).startsWith("本期应补（退）税额大于0才能预约缴款："));
        // nothingToPay was never scheduled, so cancelling is refused on the pay-type rule.
        assertTrue(service.validateCancelYyjk(Collections.singletonList(nothingToPay)).get(nothingToPay)
                .startsWith("只有缴款方式为“预约缴款”的记录，才能取消预约缴款："));
    }

    @Test
    void failedRemoteCancelKeepsTheSchedule() {
        long id = nsrxx(zjOrg, "2024-01-01", "paytype", "2", "paydate", date("2024-02-15"));
        // With paystatus 1 on the pay record, cancelling is expected to throw.
        save("bdtaxr_pay_record", "sbbid", id, "paytype", "2", "paystatus", "1");

        assertThrows(RuntimeException.class, () -> new SchedulePayServiceImpl().updateStatusByCancelYyjk(Collections.singletonList(id)));

        // paytype is still 2 after the exception, so the declaration is not changed before the
        // failure.
        assertEquals("2", DB.table("tcvat_nsrxx").get(id).getString("paytype"));
    }
}
