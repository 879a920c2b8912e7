/*
 * Tests how assembleDeclareRecord finds or creates the tsate_declare_record for a declaration and
 * an execute type. The first call stores a new record at executestatus 1. A repeat call for the
 * same type reuses that record while it stays at 1, and a different type, or the same type once
 * the record has moved to 2, gets a new record.
 */
package kd.taxc.tsate.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

class TsateBaseDeclareServiceTest extends StoreTestBase {

    @Test
    void assembleDeclareRecordReusesOnlyARunningRecordOfTheSameTask() {
        long office = seedTaxOffice(0L);
        long org = seedOrg("org A", office);
        // YZF is the channel, so the record's declarechannel is expected to be YZF's id.
        seedChannel(SupplierEnum.YZF, office, DeclareTypeEnum.ZZSYBNSR);
        seedTaskType(ExecuteTypeEnums.ZLSB);
        DynamicObject declare = seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31");

        DynamicObject first = TsateBaseDeclareService.assembleDeclareRecord(declare, "ZLSB");
        DynamicObject stored = DB.table("tsate_declare_record").get(first.getLong("id"));
        assertEquals(org, stored.getLong("org"));
        assertEquals("zzsybnsr", stored.getString("type"));
        assertEquals("1", stored.getString("executestatus"));
        assertEquals("ZLSB", stored.getString("executetype"));
        assertEquals(SupplierEnum.YZF.getId().longValue(), stored.getLong("declarechannel"));
        // The billno is generated with the TSATE_DECLARE_RECORD- prefix.
        assertTrue(stored.getString("billno").startsWith("TSATE_DECLARE_RECORD-"));

        // A reused record takes the current user as creator, so setting user 7 before the second
        // call shows the reuse rewrites it.
        RequestContext.get().setUserId(7L);
        assertEquals(first.getLong("id"), TsateBaseDeclareService.assembleDeclareRecord(declare, "ZLSB").getLong("id"));
        assertEquals(7L, stored.getLong("creator"));
        DynamicObject payRecord = TsateBaseDeclareService.assembleDeclareRecord(declare, "ZLJK");
        assertNotEquals(first.getLong("id"), payRecord.getLong("id"));
        // Only ZLSB is seeded as a task type, so the ZLJK record has no tasktype.
        assertNull(payRecord.get("tasktype"));

        // Once the first record leaves status 1, the next ZLSB call creates a new record instead
        // of reusing it.
        stored.set("executestatus", "2");
        assertNotEquals(first.getLong("id"), TsateBaseDeclareService.assembleDeclareRecord(declare, "ZLSB").getLong("id"));
    }
}
