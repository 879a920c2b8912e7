/*
 * Tests the direct-pay service. validatePayData returns one message per declaration that may not
 * be paid, and sendTask marks a payable declaration submitted, stores a tsate_declare_record and
 * schedules a ZLJK job. Each test starts from org A, with QXY covering ZZSYBNSR and QYSDSJB and
 * SZYH covering XFSJFJ. The declared helper seeds a declaration that is already declared with 100
 * to pay, then overrides single fields of the stored row so that each case breaks exactly one
 * rule.
 */
package kd.taxc.tsate.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.bos.schedule.executor.JobClient;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

class DirectPayServiceImplTest extends StoreTestBase {

    private long office;
    private long org;

    @BeforeEach
    void seed() {
        office = seedTaxOffice(0L);
        org = seedOrg("org A", office);
        seedChannel(SupplierEnum.QXY, office, DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.QYSDSJB);
        seedChannel(SupplierEnum.SZYH, office, DeclareTypeEnum.XFSJFJ);
        // Pay records are expected to carry this task type's id, so sendTask needs it seeded.
        seedTaskType(ExecuteTypeEnums.ZLJK);
    }

    /** A declared, unpaid declaration of org A with tax to pay. */
    private long declared(DeclareTypeEnum type, String from, String to, Object... nameValues) {
        // Starts from status declared and bqybtse 100, the state the pay rules accept.
        DynamicObject declare = seedDeclare(org, office, type, from, to, "declarestatus", "declared", "bqybtse", new BigDecimal("100"));
        // Overrides come in name/value pairs and are set on the stored row after seeding; for
        // example ("billstatus", "A") replaces the seeded billstatus, and an odd-length array
        // throws at nameValues[i + 1].
        for (int i = 0; i < nameValues.length; i += 2) {
            DB.table("tpo_declare_main_tsc").get(declare.getLong("id")).set((String) nameValues[i], nameValues[i + 1]);
        }
        return declare.getLong("id");
    }

    @Test
    void validatedDeclarationIsMarkedSubmittedRecordedAndSentAsPayJob() {
        long id = declared(DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31");
        DirectPayServiceImpl service = new DirectPayServiceImpl();

        // An empty map means the declaration passes every pay rule.
        assertTrue(service.validatePayData(Collections.singletonList(id)).isEmpty());
        List<Map<String, Object>> result = service.sendTask(Collections.singletonList(id));

        assertEquals(false, result.get(0).get("isfail"));
        DynamicObject declare = DB.table("tpo_declare_main_tsc").get(id);
        // sendTask sets paystatus to submitted and paytype to 1 on the declaration.
        assertEquals("submitted", declare.getString("paystatus"));
        assertEquals("1", declare.getString("paytype"));
        DynamicObject record = DB.table("tsate_declare_record").values().iterator().next();
        assertEquals(ExecuteTypeEnums.ZLJK.getId().longValue(), record.getLong("tasktype"));
        assertEquals(String.valueOf(id), record.getString("sbbid"));
        Map<String, Object> job = JobClient.getJobs().get(0).getParams();
        assertEquals(ExecuteTypeEnums.ZLJK.getKey(), job.get("key"));
        // recordtype names the task kind, and recordid ties the job to the record just stored.
        assertEquals("ZLJK", job.get("recordtype"));
        assertEquals(record.getLong("id"), job.get("recordid"));
    }

    @Test
    void declarationWhoseRecordCannotBeMadeFailsStaysUnpaidAndGetsNoJob() {
        long channelless = channelRowWithoutChannel(DeclareTypeEnum.ZZSYBNSR);
        long id = seedDeclare(org, channelless, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31", "declarestatus", "declared").getLong("id");

        // The declaration is tied to the office id from channelRowWithoutChannel, so no record can
        // be made for it.
        Map<String, Object> info = new DirectPayServiceImpl().sendTask(Collections.singletonList(id)).get(0);

        assertEquals(true, info.get("isfail"));
        // The failure leaves paystatus at unpaid and schedules nothing.
        assertEquals("unpaid", DB.table("tpo_declare_main_tsc").get(id).getString("paystatus"));
        assertTrue(JobClient.getJobs().isEmpty());
    }

    @Test
    void declarationsThatMayNotBePaidGetTheirRulesMessage() {
        long unaudited = declared(DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31", "billstatus", "A");
        long notDeclared = declared(DeclareTypeEnum.ZZSYBNSR, "2024-02-01", "2024-02-29", "declarestatus", "editing");
        long paid = declared(DeclareTypeEnum.ZZSYBNSR, "2024-03-01", "2024-03-31", "paystatus", "paid");
        long nothingToPay = declared(DeclareTypeEnum.ZZSYBNSR, "2024-04-01", "2024-04-30", "bqybtse", BigDecimal.ZERO);
        long paying = declared(DeclareTypeEnum.ZZSYBNSR, "2024-05-01", "2024-05-31");
        // A pay record with paystatus 2 for the same sbbid blocks another payment; the message
        // quotes the declaration's billno.
        save("bdtaxr_pay_record", "sbbid", paying, "paystatus", "2");
        long rectified = declared(DeclareTypeEnum.QYSDSJB, "2024-01-01", "2024-03-31", "versiontype", "gzsb");
        // This pay record has sbbid 1, not the rectified declaration's id, but shares its org,
        // nsrtype and period, and the test expects the rule to find it that way.
        save("bdtaxr_pay_record", "sbbid", 1L, "org", org, "skssqq", date("2024-01-01"), "skssqz", date("2024-03-31"),
                "nsrtype", "qysdsjb", "paystatus", "1");
        long ok = declared(DeclareTypeEnum.ZZSYBNSR, "2024-06-01", "2024-06-30");

        Map<Long, String> errors = new DirectPayServiceImpl().validatePayData(
                Arrays.asList(unaudited, notDeclared, paid, nothingToPay, paying, rectified, ok));

        // Six errors: only ok passes.
        assertEquals(6, errors.size());
        assertEquals("已审核的申报表才能提交缴款：org A 2024-01-01 至 2024-01-31 增值税及附加税费申报表（一般纳税人适用）。不符合条件。", errors.get(unaudited));
        assertTrue(errors.get(notDeclared).startsWith("只有申报状态为“申报成功”的记录，才能进行缴款操作："));
        assertTrue(errors.get(paid).startsWith("只有缴款状态为“未缴款”、“缴款失败”或“预约失败”的记录，才能进行缴款操作："));
        assertTrue(errors.get(nothingToPay).startsWith("本期应补（退）税额大于0的记录，才能进行缴款操作："));
        assertEquals("申报表SBB-zzsybnsr-2024-05-01已缴款或正在缴款，不能再次发起缴款。", errors.get(paying));
        // This message formats the period as year, month and day rather than the ISO dates the
        // other messages use.
        assertTrue(errors.get(rectified).startsWith("暂不支持已缴款后更正申报的记录发起直连缴款：org A 2024年01月01日 至 2024年03月31日"), errors.get(rectified));
    }

    @Test
    void declarationOfAChannelThatCannotPayIsNotSent() {
        // SZYH can declare XFSJFJ, but sendTask still refuses to pay through it.
        long szyh = declared(DeclareTypeEnum.XFSJFJ, "2024-01-01", "2024-01-31");

        Map<String, Object> info = new DirectPayServiceImpl().sendTask(Collections.singletonList(szyh)).get(0);

        assertEquals(true, info.get("isfail"));
        assertTrue(((String) info.get("failmsg")).endsWith(" 通道不支持。"));
        assertTrue(JobClient.getJobs().isEmpty());
        // The refusal leaves paystatus unpaid, with no job scheduled.
        assertEquals("unpaid", DB.table("tpo_declare_main_tsc").get(szyh).getString("paystatus"));
    }
}
