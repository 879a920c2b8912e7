/*
 * Checks CancelDeclareServiceImpl. It validates declarations for cancellation, creates an SBZF
 * declare record for each one, and submits one job per record. support tells whether any of the
 * given orgs has a channel that allows cancellation. Each test starts from an org on a top office
 * with a QXY channel for ZZSYBNSR and the SBZF task type seeded.
 */
package kd.taxc.tsate.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.schedule.executor.JobClient;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

class CancelDeclareServiceImplTest extends StoreTestBase {

    private long office;
    private long org;

    @BeforeEach
    void seed() {
        office = seedTaxOffice(0L);
        org = seedOrg("org A", office);
        seedChannel(SupplierEnum.QXY, office, DeclareTypeEnum.ZZSYBNSR);
        seedTaskType(ExecuteTypeEnums.SBZF);
    }

    /** A directly declared, unpaid declaration of org A. */
    private long declared(String from, String to, Object... nameValues) {
        // Defaults come first and the caller's pairs after them; the tests rely on a later pair
        // with the same name winning, for example declarestatus editing.
        Object[] all = new Object[nameValues.length + 6];
        System.arraycopy(new Object[]{"declarestatus", "declared", "declaremethod", "1", "nsrsbh", "91330000A"}, 0, all, 0, 6);
        System.arraycopy(nameValues, 0, all, 6, nameValues.length);
        // The period start becomes part of the declaration's bill number, as in
        // SBB-zzsybnsr-2024-04-01 in the payment error below.
        return seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, from, to, all).getLong("id");
    }

    @Test
    void declaredDeclarationIsValidatedAndSentForCancellation() {
        long id = declared("2024-01-01", "2024-01-31");
        CancelDeclareServiceImpl service = new CancelDeclareServiceImpl();

        // True because the org's office has a QXY channel.
        assertTrue(service.support(Collections.singletonList(org)));
        // An empty error map means every id passed validation.
        assertTrue(service.validateCancelData(Collections.singletonList(id)).isEmpty());
        // One info map per id; isfail false means a record was created and a job submitted.
        Map<String, Object> info = service.sendTask(Collections.singletonList(id)).get(0);

        assertEquals(false, info.get("isfail"));
        DynamicObject record = DB.table("tsate_declare_record").values().iterator().next();
        // The record uses the SBZF task type, and its id is passed to the job as recordid.
        assertEquals(ExecuteTypeEnums.SBZF.getId().longValue(), record.getLong("tasktype"));
        Map<String, Object> job = JobClient.getJobs().get(0).getParams();
        assertEquals(ExecuteTypeEnums.SBZF.getKey(), job.get("key"));
        assertEquals("91330000A", job.get("nsrsbh"));
        assertEquals(record.getLong("id"), job.get("recordid"));
    }

    @Test
    void declarationWhoseRecordCannotBeMadeFailsAndGetsNoJob() {
        // The declaration is seeded on this id instead of the org's office; sendTask then reports
        // a failure and submits no job.
        long channelless = channelRowWithoutChannel(DeclareTypeEnum.ZZSYBNSR);
        long id = seedDeclare(org, channelless, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31", "declarestatus", "declared").getLong("id");

        Map<String, Object> info = new CancelDeclareServiceImpl().sendTask(Collections.singletonList(id)).get(0);

        assertEquals(true, info.get("isfail"));
        assertTrue(((String) info.get("failmsg")).startsWith("生成任务记录失败，未提交任务："));
        assertTrue(JobClient.getJobs().isEmpty());
    }

    @Test
    void onlyDirectlyDeclaredUnpaidDeclarationsWithoutPaymentMayBeCancelled() {
        long notDeclared = declared("2024-01-01", "2024-01-31", "declarestatus", "editing");
        long paid = declared("2024-02-01", "2024-02-29", "paystatus", "paid");
        long selfDeclared = declared("2024-03-01", "2024-03-31", "declaremethod", "0");
        long paying = declared("2024-04-01", "2024-04-30", "paystatus", "yypaid");
        // A pay record with paystatus "2" pointing at it by sbbid gives the separate already-paid
        // error instead of the general one.
        save("bdtaxr_pay_record", "sbbid", paying, "paystatus", "2");
        // nopay is an accepted pay status, so this declaration passes and is absent from the four
        // errors.
        long ok = declared("2024-05-01", "2024-05-31", "paystatus", "nopay");

        Map<Long, String> errors = new CancelDeclareServiceImpl().validateCancelData(Arrays.asList(notDeclared, paid, selfDeclared, paying, ok));

        assertEquals(4, errors.size());
        // These three fail the general rule, and the message carries the org's name after the rule
        // text.
        for (long id : new long[]{notDeclared, paid, selfDeclared}) {
            assertTrue(errors.get(id).startsWith("只有申报状态为“申报成功”，缴款状态为“未缴款/无需缴款/缴款失败/预约失败/预约成功（未到预约时间）”且申报方式为“直连申报”的记录，才能进行申报作废操作：org A"));
        }
        assertEquals("申报表SBB-zzsybnsr-2024-04-01已缴款或正在缴款，不能作废申报。", errors.get(paying));
    }

    @Test
    void supportNeedsAnOrgWithACancellingChannel() {
        long zwyOffice = seedTaxOffice(0L);
        long zwyOrg = seedOrg("org Z", zwyOffice);
        seedChannel(SupplierEnum.ZWY, zwyOffice, DeclareTypeEnum.ZZSYBNSR);

        // A ZWY channel alone does not allow cancellation.
        assertFalse(new CancelDeclareServiceImpl().support(Collections.singletonList(zwyOrg)));
        RequestContext.set(null);
        // One supporting org in the list is enough for true.
        assertTrue(new CancelDeclareServiceImpl().support(Arrays.asList(zwyOrg, org)));

        // a tax org with an id of its own is still found by its org
        save("bastax_taxorg", "id", 9210L, "org", 9100L, "istaxpayer", true, "enable", "1", "status", "C");
        // The tax main row links org 9100 to the QXY office under the CHAIN_MAINLAND taxation
        // system, while the tax org row has its own id 9210.
        save("tctb_tax_main", "orgid", 9100L, "status", "C", "enable", "1", "istaxpayer", true,
                "taxationsys", TaxationSysEnum.CHAIN_MAINLAND.getId(), "taxoffice", office);
        RequestContext.set(null);
        assertTrue(new CancelDeclareServiceImpl().support(Collections.singletonList(9100L)));
    }
}
