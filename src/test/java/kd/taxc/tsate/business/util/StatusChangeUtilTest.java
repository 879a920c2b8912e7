/*
 * Checks StatusChangeUtil's two proxies, which change a field of a declaration or the status of a
 * task record and return whether a matching row was found. updateDeclareStatusProxy takes the
 * declaration id as a string and returns false both for an unknown id and for one that is not
 * numeric. updateRecordStatusProxy always writes executestatus but keeps the log text only when
 * its last argument is true or the status is "3", as the assertions below show.
 */
package kd.taxc.tsate.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/** B27: declaration and task-record status changes through the msmessage module. */
class StatusChangeUtilTest extends StoreTestBase {

    @Test
    void declareStatusChangesOnlyOnAnExistingDeclaration() {
        long office = seedTaxOffice(0L);
        long sbbid = seedDeclare(seedOrg("org", office), office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31").getLong("id");

        // The id is passed as a string, so sbbid + "" turns the long into its decimal text.
        assertTrue(StatusChangeUtil.updateDeclareStatusProxy(sbbid + "", "declarestatus", "declared"));
        assertEquals("declared", DB.findById(sbbid).getString("declarestatus"));
        // An unknown numeric id and a non-numeric id both return false instead of throwing.
        assertFalse(StatusChangeUtil.updateDeclareStatusProxy("424242", "declarestatus", "declared"));
        assertFalse(StatusChangeUtil.updateDeclareStatusProxy("SBB-1", "declarestatus", "declared"));
    }

    @Test
    void recordLogIsKeptOnFailureOrWhenAskedFor() {
        // Creates the task record for declaration "7", execute type ZLSB and channel QXY that the
        // proxy updates.
        long id = TsateDeclareRecordBusiness.assembleDeclareRecord("7", ExecuteTypeEnums.ZLSB, SupplierEnum.QXY).getLong("id");

        // Status "2" with false writes the status and leaves deallog null.
        assertTrue(StatusChangeUtil.updateRecordStatusProxy(id, "2", new StringBuilder("done"), false));
        assertEquals("2", DB.findById(id).getString("executestatus"));
        assertNull(DB.findById(id).getString("deallog"));

        // Passing true keeps the log whatever the status.
        assertTrue(StatusChangeUtil.updateRecordStatusProxy(id, "1", new StringBuilder("retrying"), true));
        assertEquals("retrying", DB.findById(id).getString("deallog"));

        // Status "3" keeps the log even though false is passed.
        assertTrue(StatusChangeUtil.updateRecordStatusProxy(id, "3", new StringBuilder("rejected"), false));
        assertEquals("3", DB.findById(id).getString("executestatus"));
        assertEquals("rejected", DB.findById(id).getString("deallog"));

        // A record id that does not exist returns false.
        assertFalse(StatusChangeUtil.updateRecordStatusProxy(424242L, "3", new StringBuilder("lost"), false));
    }
}
