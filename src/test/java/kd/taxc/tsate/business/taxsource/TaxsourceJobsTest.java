/*
 * Checks TaxsourceBusiness, which keeps downloaded tax-source ledger rows (tsate_taxsource) in
 * line with the vehicle bills (VEHICLE) they describe. Rows come in through channel parsers, are
 * compared with bills by number, and are then used to update or create bills; deleting a bill
 * resets the rows linked to it. The helpers write both sides directly. bw_tag holds a small XML
 * document whose first row carries the header fields and whose entryentity rows carry taxdeduction
 * references. The assertions read status codes such as diffstatus and updatestatus as plain
 * strings.
 */
package kd.taxc.tsate.business.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.business.taxsource.updata.AbstractTaxsourceUpdate;
import kd.taxc.tsate.business.taxsource.updata.TaxsourceUpdateEnum;
import kd.taxc.tsate.common.constant.taxsource.TaxSourceTypeEnum;
import kd.taxc.tsate.common.util.DateUtils;

class TaxsourceJobsTest extends StoreTestBase {

    /**
     * Every row, bill and updater in this file uses this one tax-source type.
     */
    private static final TaxSourceTypeEnum CAR = TaxSourceTypeEnum.CLSYXX;
    private static final String VEHICLE = "tcret_ccs_vehicle_info";

    /** A channel parser as the channels write them: the downloaded values, read back by the ledger. */
    private static class Parser extends AbstractTaxsourceParser {
        /**
         * The three varying values go into the base class fields; all other getters return fixed
         * values, so parsed rows differ only in number, batch and content.
         */
        Parser(String number, String batch, String bwTag) {
            taxsourcenumber = number;
            xzpc = batch;
            this.bwTag = bwTag;
        }
        public Long getOrg() { return 100L; }
        public String getXzpc() { return xzpc; }
        public String getMainTaxOffice() { return "13300000000"; }
        public Long getTaxType() { return 3000000011L; }
        public Long getTaxSourceType() { return CAR.getId(); }
        public String getTaxSourceNumber() { return taxsourcenumber; }
        public String getTaxSourceName() { return "车辆" + taxsourcenumber; }
        public String getKdTaxSourceNumber() { return null; }
        public Date getTakeDate() { return DateUtils.stringToDate("2024-01-01"); }
        public Date getEndDate() { return null; }
        public String getBwTag() { return bwTag; }
        public String getOriginBwTag() { return bwTag; }
    }

    /**
     * For example xml("V001", "VIN1", 70) gives
     * "<metaxml><row><number>V001</number><vin>VIN1</vin></row><row
     * entity=\"entryentity\"><taxdeduction type=\"ref\">70</taxdeduction></row></metaxml>", one
     * entry row per deduction id in argument order.
     */
    private static String xml(String number, String vin, long... deductions) {
        StringBuilder sb = new StringBuilder("<metaxml><row><number>" + number + "</number><vin>" + vin + "</vin></row>");
        for (long d : deductions) {
            sb.append("<row entity=\"entryentity\"><taxdeduction type=\"ref\">").append(d).append("</taxdeduction></row>");
        }
        return sb.append("</metaxml>").toString();
    }

    /**
     * Saves a ledger row fixed to org 100 and batch 20240101, with both diffstatus and
     * updatestatus at "0", and returns its id.
     */
    private static long ledger(String number, String bwTag) {
        return save("tsate_taxsource", "org", 100L, "xzpc", "20240101", "taxsourcetype", CAR.getId(),
                "taxsourcenumber", number, "bw_tag", bwTag, "diffstatus", "0", "updatestatus", "0").getLong("id");
    }

    /**
     * Saves a vehicle bill with one entry row per deduction id and returns the saved object, from
     * which tests take the id.
     */
    private static DynamicObject bill(String number, String vin, long... deductions) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(VEHICLE);
        bill.set("number", number);
        bill.set("vin", vin);
        for (long d : deductions) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("taxdeduction", d);
        }
        return SaveServiceHelper.save(new DynamicObject[]{bill})[0];
    }

    // B22
    @Test
    void storesDownloadedLedgerRows() {
        // Two downloads of the same number V001 in different batches, with different VINs.
        List<DynamicObject> rows = TaxsourceBusiness.saveTaxsourceDyns(Arrays.asList(
                new Parser("V001", "20240101", xml("V001", "VIN1")), new Parser("V001", "20240201", xml("V001", "VIN2"))));

        // Reads the stored row by id rather than the returned object, to show the parser values
        // reached the store; diffstatus starts at "0" and bw_tag keeps the XML exactly as given.
        DynamicObject stored = DB.findById(rows.get(0).getLong("id"));
        assertEquals("V001", stored.getString("taxsourcenumber"));
        assertEquals(CAR.getId().longValue(), stored.getLong("taxsourcetype"));
        assertEquals("0", stored.getString("diffstatus"));
        assertEquals(xml("V001", "VIN1"), stored.getString("bw_tag"));
        // Of the two V001 rows only the later batch, 20240201, is left after de-duplication by
        // xzpc.
        List<DynamicObject> latest = TaxsourceBusiness.distinctTaxsourceDynsByXzpc(rows);
        assertEquals(1, latest.size());
        assertEquals("20240201", latest.get(0).getString("xzpc"));
    }

    // B23
    @Test
    void comparesLedgerRowsWithOriginalBills() {
        // V001's bill and ledger row differ in VIN, V002 has a ledger row but no bill, and V003
        // matches its bill.
        bill("V001", "VIN1", 70L);
        bill("V003", "VIN3", 70L);
        long differs = ledger("V001", xml("V001", "VIN9", 70L));
        long missing = ledger("V002", xml("V002", "VIN2"));
        long same = ledger("V003", xml("V003", "VIN3", 70L));

        // The last argument is passed through as a plain string with the three ledger ids of one
        // run.
        TaxsourceBusiness.diffWithTaxsourceBillAndSave(Arrays.asList(differs, missing, same), CAR, "compare");

        // The differing row gets diffstatus "1", keeps updatestatus "0" and is linked to its bill
        // by kdtaxsourcenumber; the row without a bill gets "4" and no link; the equal row gets
        // "2" with updatestatus "4".
        DynamicObject row = DB.findById(differs);
        assertEquals("1", row.getString("diffstatus"));
        assertEquals("0", row.getString("updatestatus"));
        assertEquals("V001", row.getString("kdtaxsourcenumber"));
        assertEquals("4", DB.findById(missing).getString("diffstatus"));
        assertNull(DB.findById(missing).getString("kdtaxsourcenumber"));
        assertEquals("2", DB.findById(same).getString("diffstatus"));
        assertEquals("4", DB.findById(same).getString("updatestatus"));
        // The diff record is keyed by the ledger row id as a string, and its content holds the
        // ledger's differing VIN9.
        DynamicObject record = QueryServiceHelper.queryOne("tsate_taxsource_diff", "diffcontent_tag",
                new QFilter[]{new QFilter("taxsourceid", "=", String.valueOf(differs))});
        assertTrue(record.getString("diffcontent_tag").contains("VIN9"));
    }

    // B24
    @Test
    void updatesOrCreatesOriginalBills() {
        // The default business relation from org 500 to org 100 is what the updated bill's
        // accountorg is expected to take.
        save("bos_org_biz_relation", "fromorg", 500L, "toorg", 100L, "isdefault", true);
        // Deduction 71 is seeded for the entry row of the bill that V002 creates, which the test
        // later expects with ratio "1".
        save("tpo_taxdeduction", "id", 71L, "deductiontype", "1", "startdate", DateUtils.stringToDate("2024-01-01"));
        long existing = bill("V001", "VIN1", 70L).getLong("id");
        long updated = ledger("V001", xml("V001", "VIN9", 70L));
        long created = ledger("V002", xml("V002", "VIN2", 71L));

        // V001 has a bill, so it is updated; V002 has none, so one is created.
        TaxsourceBusiness.updateWithTaxsourceBill(Arrays.asList(updated, created), CAR);

        // The existing bill takes the ledger's VIN, status "C" and the related account org.
        DynamicObject old = DB.findById(existing);
        assertEquals("VIN9", old.getString("vin"));
        assertEquals("C", old.getString("status"));
        assertEquals(500L, old.getLong("accountorg"));
        DynamicObject fresh = QueryServiceHelper.queryOne(VEHICLE, "id", new QFilter[]{new QFilter("number", "=", "V002")});
        DynamicObject made = DB.findById(fresh.getLong("id"));
        // A created bill is expected with datatype "2", enable "0" and withheld false.
        assertEquals("2", made.getString("datatype"));
        assertEquals("0", made.getString("enable"));
        assertFalse(made.getBoolean("withheld"));
        assertEquals("1", made.getDynamicObjectCollection("entryentity").get(0).getString("ratio"));
        // Each ledger row records which way it went: "1" for an updated bill and "5" for a created
        // one, and the created one is linked to its new bill by number.
        assertEquals("1", DB.findById(updated).getString("updatestatus"));
        assertEquals("5", DB.findById(created).getString("updatestatus"));
        assertEquals("V002", DB.findById(created).getString("kdtaxsourcenumber"));
    }

    // B24: the entry rows a bill loses are queued for deletion, for every bill of the run
    @Test
    void updaterQueuesRemovedEntryRowsOfEveryBill() throws Exception {
        // Each bill carries one deduction more than its ledger row: 72 on V001 and 73 on V003.
        List<DynamicObject> bills = Arrays.asList(bill("V001", "VIN1", 70L, 72L), bill("V003", "VIN3", 70L, 73L));
        // The updater works on loaded ledger objects, so the two saved ids are read back with the
        // tsate_taxsource entity type.
        List<DynamicObject> rows = Arrays.asList(BusinessDataServiceHelper.load(new Object[]{
                ledger("V001", xml("V001", "VIN1", 70L)), ledger("V003", xml("V003", "VIN3", 70L))},
                MetadataServiceHelper.getDataEntityType("tsate_taxsource")));
        // The updater class is picked by the tax-source type and built by reflection, which is why
        // the test declares throws Exception.
        AbstractTaxsourceUpdate update = (AbstractTaxsourceUpdate) TaxsourceUpdateEnum.valueOfTaxSourceTypeEnum(CAR)
                .getTaxsourceUpdateClass().newInstance();
        update.setTaxsourceDyns(rows);
        update.setOriginBillDyns(bills);
        update.setTaxSourceTypeEnum(CAR);
        // The three setters come first, and initBeforeUpdate runs once before any per-pair update.
        update.initBeforeUpdate();
        update.updateTaxsourceOriginBill(rows.get(0), bills.get(0));
        update.updateTaxsourceOriginBill(rows.get(1), bills.get(1));

        // Flattens the queued entry rows of all bills; the assertion expects 72 before 73, the
        // order in which the bills were updated.
        List<Object> queued = update.getDeleteEntrys().values().stream().flatMap(List::stream)
                .map(row -> row.get("taxdeduction")).collect(Collectors.toList());
        assertEquals(Arrays.asList(72L, 73L), queued);
    }

    // B25
    @Test
    void deletedBillResetsLedgerRowsOfItsType() {
        long billId = bill("V001", "VIN1").getLong("id");
        // This row's kdtaxsourcenumber links it to the bill; the ship row below carries the same
        // number under another tax-source type.
        long row = save("tsate_taxsource", "taxsourcetype", CAR.getId(), "taxsourcenumber", "V001",
                "kdtaxsourcenumber", "V001", "diffstatus", "1", "updatestatus", "2").getLong("id");
        long ship = save("tsate_taxsource", "taxsourcetype", TaxSourceTypeEnum.CBSYXX.getId(), "taxsourcenumber", "V001",
                "kdtaxsourcenumber", "V001", "diffstatus", "1").getLong("id");

        // Only rows of the given type are reset: diffstatus "4", updatestatus "0" and the link
        // cleared, while the ship row keeps diffstatus "1".
        TaxsourceBusiness.afterDeleteOriginBillSource(Arrays.asList(billId), CAR);

        assertEquals("4", DB.findById(row).getString("diffstatus"));
        assertEquals("0", DB.findById(row).getString("updatestatus"));
        assertNull(DB.findById(row).getString("kdtaxsourcenumber"));
        assertEquals("1", DB.findById(ship).getString("diffstatus"));
    }

    // B26
    @Test
    void findsHbsItemsByNameWithoutBracketPart() {
        DynamicObject def = BusinessDataServiceHelper.newDynamicObject("tpo_hbs_bizdef");
        def.set("number", "HBS01");
        // Three items under the definition HBS01, each with a subnumber and a project name.
        String[][] items = {{"S1", "大气污染物"}, {"S2", "水污染物"}, {"S3", "噪声"}};
        for (String[] item : items) {
            DynamicObject row = def.getDynamicObjectCollection("entry_detail").addNew();
            row.set("subnumber", item[0]);
            row.set("projectname", item[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{def});

        // Names match after their bracketed tail is dropped, whether ASCII "(...)" or full-width
        // "（...）"; the empty name matches nothing, and the item 噪声 is not asked for.
        DynamicObjectCollection found = TaxsourceBusiness.getHbsEntryLists(Arrays.asList("HBS01"),
                Arrays.asList("大气污染物(二氧化硫)", "水污染物（COD）", ""));

        // Results come back in item order, with the subnumber under "number" and the project name
        // without the bracket part.
        assertEquals(Arrays.asList("S1", "S2"), found.stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        assertEquals("水污染物", found.get(1).getString("projectname"));
    }
}
