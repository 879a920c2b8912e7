/*
 * Checks the per-area gs account store. Saving twice with the same enterprise id and area code
 * updates one row, and saving with an empty enterprise id throws without writing.
 */
package kd.taxc.tsate.business.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.taxc.tsate.business.StoreTestBase;

class TsateQxyGsAccountBusinessTest extends StoreTestBase {

    // A27
    @Test
    void keepsAreaAccountAndRequiresKeys() {
        TsateQxyGsAccountBusiness.saveInfo("QY-1", "zj-hz", "91330000MA0001", "杭州税务所", "10013300001", "", "gs-1");
        // Same keys with blank taxpayer fields: the account id becomes gs-2 while djxh and
        // maintaxoffice keep their first values, as the reads below show.
        TsateQxyGsAccountBusiness.saveInfo("QY-1", "zj-hz", "", "", "", "", "gs-2");
        assertEquals(1, DB.table("tsate_qxy_gsaccount").size());
        assertEquals("10013300001", TsateQxyGsAccountBusiness.getDjxh("QY-1", "zj-hz", null));
        assertEquals("gs-2", TsateQxyGsAccountBusiness.getAccountId("QY-1", "zj-hz", ""));
        assertEquals("杭州税务所", TsateQxyGsAccountBusiness.loadRecord("QY-1", "zj-hz", null).getString("maintaxoffice"));
        // Another area code of the same enterprise finds nothing and returns null.
        assertNull(TsateQxyGsAccountBusiness.getDjxh("QY-1", "zj-nb", null));

        // The message joins a fixed text with the area code, and the row count stays at one.
        KDBizException e = assertThrows(KDBizException.class,
                () -> TsateQxyGsAccountBusiness.saveInfo("", "zj-hz", "91330000MA0001", null, null, null, null));
        assertEquals("params is emptyzj-hz", e.getMessage());
        assertEquals(1, DB.table("tsate_qxy_gsaccount").size());
    }
}
