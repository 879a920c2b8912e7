/*
 * Checks ZwyLevyItemsValidator on declarations served by the ZWY channel. It covers which levy
 * items each general form may carry, which periods the disability and cultural fee forms accept,
 * and on which form the water fund may be declared. Each org gets its own office with ZWY as
 * channel of four form types, and each declaration carries the org's unified social code and one
 * levy-item row per item. For the water fund, earlier declared general forms are seeded, and the
 * form with the latest skssqz is the one that may carry the fund again.
 */
package kd.taxc.tsate.business.validator.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

class ZwyLevyItemsValidatorTest extends StoreTestBase {

    /**
     * Must match the zspm stored on the levy-item rows and on the earlier form rows.
     */
    private static final String FUND = "地方水利建设基金";

    /** An org whose top office has ZWY as channel of the general, non-tax, disability and cultural fee forms. */
    private static long[] zwyOrg(String name) {
        long office = seedTaxOffice(0L);
        seedChannel(SupplierEnum.ZWY, office, DeclareTypeEnum.QTSF_TYSBB, DeclareTypeEnum.QTSF_FSSTYSBB,
                DeclareTypeEnum.TOTF_CJRJYBZJ, DeclareTypeEnum.WHSYJSF);
        // Returns the org id at [0] and its office id at [1]; the helpers below take this pair.
        return new long[]{seedOrg(name, office), office};
    }

    /** A declaration of the org with its levy items (totf_sjfzsf_dtb). */
    private static long declare(long[] org, DeclareTypeEnum type, String from, String to, String... items) {
        // The declaration's nsrsbh is taken from the org's unifiedsocialcode, tying the
        // declaration to that org's records.
        String nsrsbh = BusinessDataServiceHelper.loadSingle(org[0], "bastax_taxorg").getString("unifiedsocialcode");
        long id = seedDeclare(org[0], org[1], type, from, to, "nsrsbh", nsrsbh).getLong("id");
        for (String item : items) {
            save("totf_sjfzsf_dtb", "sbbid", id, "zspm", item);
        }
        return id;
    }

    /** An earlier declared general form (totf_tysb_declare_main) of the type holding the water fund. */
    private static void fundDeclaredOn(long[] org, String type, String to) {
        // An earlier declared form holding a single FUND row, whose end date equals the form's
        // skssqz.
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("totf_tysb_declare_main");
        form.set("org", org[0]);
        form.set("type", type);
        form.set("skssqz", date(to));
        DynamicObject row = form.getDynamicObjectCollection("entryentity").addNew();
        row.set("zspm", FUND);
        row.set("enddate", date(to));
        SaveServiceHelper.save(new DynamicObject[]{form});
    }

    @Test
    void zwyAcceptsOnlyItsLeviesAndPeriods() {
        long[] org = zwyOrg("org Z");
        long advertising = save("tpo_tysbsf_bizdef_entry", "projectname", "广告业").getLong("id");
        long entertainment = save("tpo_tysbsf_bizdef_entry", "projectname", "娱乐业").getLong("id");
        long culturalFee = save("tpo_zspm", "name", "文化事业建设费").getLong("id");
        // Adds the cultural fee rows to the first tctb_tax_main in the store, both as monthly
        // items.
        DynamicObject main = DB.table("tctb_tax_main").values().iterator().next();
        for (long item : new long[]{advertising, entertainment}) {
            DynamicObject row = main.getDynamicObjectCollection("qtsfentity").addNew();
            row.set("collectrate", culturalFee);
            row.set("collectitem", item);
            row.set("taxperiod", "month");
        }
        // The general form carries 城镇垃圾处理费, which it may not; the non-tax form carries the same
        // item and passes.
        long general = declare(org, DeclareTypeEnum.QTSF_TYSBB, "2024-01-01", "2024-01-31", "工会经费", "城镇垃圾处理费");
        long nonTax = declare(org, DeclareTypeEnum.QTSF_FSSTYSBB, "2024-01-01", "2024-01-31", "城镇垃圾处理费");
        // A quarter fails for the disability fund, which is yearly only, and two months fail for
        // the cultural fee, which is monthly or quarterly only.
        long quarterDisability = declare(org, DeclareTypeEnum.TOTF_CJRJYBZJ, "2024-01-01", "2024-03-31");
        long twoMonthCultural = declare(org, DeclareTypeEnum.WHSYJSF, "2024-01-01", "2024-02-29");
        // With 娱乐业 configured next to 广告业, even a plain April month fails for the cultural fee.
        long entertainmentCultural = declare(org, DeclareTypeEnum.WHSYJSF, "2024-04-01", "2024-04-30");

        Map<Long, String> fails = failures(general, nonTax, quarterDisability, twoMonthCultural, entertainmentCultural);

        assertEquals(new HashSet<>(Arrays.asList(general, quarterDisability, twoMonthCultural, entertainmentCultural)), fails.keySet());
        // On ZWY the general form's message also lists the water fund among the allowed items and
        // ends with the org name.
        assertEquals("账无忧通道的通用申报表暂只支持直连申报工会经费、工会筹备金与地方水利建设基金，请调整申报表后再申报。明细：org Z不符合。", fails.get(general));
        assertTrue(fails.get(quarterDisability).startsWith("残保金只支持按年申报，org Z 2024年01月01日 至 2024年03月31日"));
        assertTrue(fails.get(twoMonthCultural).startsWith("文化事业建设费只支持按月、按季申报，"));
        assertTrue(fails.get(entertainmentCultural).startsWith("文化事业建设费只支持广告业申报，"));
    }

    @Test
    void waterFundGoesWhereItWasLastDeclaredJudgedForEachDeclarationOfTheBatch() {
        // N last declared the fund on the non-tax form, G declared it on the non-tax form and then
        // later on the general form, and F never declared it.
        long[] lastOnNonTax = zwyOrg("org N");
        fundDeclaredOn(lastOnNonTax, "qtsf_fsstysbb", "2023-12-31");
        long[] lastOnGeneral = zwyOrg("org G");
        fundDeclaredOn(lastOnGeneral, "qtsf_fsstysbb", "2023-11-30");
        fundDeclaredOn(lastOnGeneral, "qtsf_tysbb", "2023-12-31");
        long[] never = zwyOrg("org F");
        long generalOfN = declare(lastOnNonTax, DeclareTypeEnum.QTSF_TYSBB, "2024-01-01", "2024-01-31", "工会经费", FUND);
        long nonTaxOfF = declare(never, DeclareTypeEnum.QTSF_FSSTYSBB, "2024-01-01", "2024-01-31", FUND);
        long generalOfG = declare(lastOnGeneral, DeclareTypeEnum.QTSF_TYSBB, "2024-01-01", "2024-01-31", "工会经费", FUND);
        long generalOfF = declare(never, DeclareTypeEnum.QTSF_TYSBB, "2024-01-01", "2024-01-31", "工会经费", FUND);
        long nonTaxOfN = declare(lastOnNonTax, DeclareTypeEnum.QTSF_FSSTYSBB, "2024-01-01", "2024-01-31", FUND);

        // The five declarations run in one batch, and each is judged by its own org's history.
        Map<Long, String> fails = failures(generalOfN, nonTaxOfF, generalOfG, generalOfF, nonTaxOfN);

        // N's general form and F's non-tax form fail, so with no history the fund is expected on
        // the general form; the other three pass.
        assertEquals(new HashSet<>(Arrays.asList(generalOfN, nonTaxOfF)), fails.keySet());
        assertEquals("通用申报表暂只支持直连申报工会经费、工会筹备金，请调整申报表后再申报。明细：org N不符合。", fails.get(generalOfN));
        assertEquals("非税收入通用申报表暂只支持直连申报城镇垃圾处理费，请调整申报表后再申报。明细：org F不符合。", fails.get(nonTaxOfF));
    }
}
