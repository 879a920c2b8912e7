/*
 * Runs the validator chain that direct declaring uses over seeded declarations and checks which
 * ones fail and with what message. Each test seeds tax offices, an org and channels that say which
 * supplier serves which declare types at an office. The chain then reports at most one failure
 * message per declaration id and keeps tips in a separate map. Messages are compared by prefix or
 * suffix because parts of them come from the declaration's org, period and form name.
 */
package kd.taxc.tsate.business.validator.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

class DeclareValidateChainTest extends StoreTestBase {

    /**
     * The office the channels are seeded at; the org is seeded at an office created from it.
     */
    private long home;
    /**
     * A second office with no channel of its own unless a test adds one.
     */
    private long away;
    private long org;

    @BeforeEach
    void seed() {
        home = seedTaxOffice(0L);
        away = seedTaxOffice(0L);
        // The org is seeded at a new office made with home as its argument, while away stays apart
        // from it.
        org = seedOrg("org A", seedTaxOffice(home));
        // QXY serves three types and SZYH serves QYSDSJB at home, so each channel has its own
        // types.
        seedChannel(SupplierEnum.QXY, home, DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.CCXWS, DeclareTypeEnum.ZZSYBNSR_YBHZ);
        seedChannel(SupplierEnum.SZYH, home, DeclareTypeEnum.QYSDSJB);
    }

    /** The chain as direct declaring builds it, run over the declarations. */
    private static DeclareValidateChain run(long... ids) {
        List<Long> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id);
        }
        DeclareValidateChain chain = new DeclareValidateChain();
        chain.setValidateDatas(DeclarationMainFormBusniess.queryByIdsNotThrowEx(list));
        chain.addValidators(new SpecialLoginValidator());
        chain.addValidators(new RectifyDeclareValidor());
        chain.addValidators(new ZwyLevyItemsValidator());
        chain.addValidators(new YhsDeclareValidor());
        chain.executeValidate();
        return chain;
    }

    private long declare(long office, DeclareTypeEnum type, String from, String to, Object... nameValues) {
        return seedDeclare(org, office, type, from, to, nameValues).getLong("id");
    }

    /** A CCXWS declaration with its sub-tax rows. */
    private long ccxws(long office, String from, String... taxes) {
        // The period runs to 31 December of the start year: "2023-01-01" gives "2023-12-31", since
        // the first five characters are "2023-".
        long id = declare(office, DeclareTypeEnum.CCXWS, from, from.substring(0, 5) + "12-31");
        for (String tax : taxes) {
            // One sub-tax row per named tax, linked to the declaration by its id as a string.
            save("tcret_ccxws_zb_hb", "sbbid", String.valueOf(id), "taxtype", tax);
        }
        return id;
    }

    @Test
    void chainKeepsTheFirstFailureOfEachDeclarationAndReportsTipsApart() {
        long local = declare(home, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31");
        long elsewhere = declare(away, DeclareTypeEnum.ZZSYBNSR, "2024-02-01", "2024-02-29", "versiontype", "gzsb");
        long correction = declare(home, DeclareTypeEnum.XFSJFJ, "2024-01-01", "2024-01-31", "versiontype", "gzsb");
        long stamp = ccxws(home, "2023-01-01", "印花税");
        // A stamp-tax source row with declaretype acsb for 借款合同 gives the CCXWS declaration a tip
        // rather than a failure.
        save("tcret_yhs_tax_source_info", "sbbid", stamp, "declaretype", "acsb", "taxitem", save("tpo_zspm", "name", "借款合同").getLong("id"),
                "skssqz", date("2023-03-01"));

        DeclareValidateChain chain = run(local, elsewhere, correction, stamp);

        Map<Long, String> fails = chain.genFailMsgFromValidateChain();
        // The plain declaration at home and the stamp declaration pass.
        assertEquals(new HashSet<>(Arrays.asList(elsewhere, correction)), fails.keySet());
        // elsewhere is both at another office and a correction, yet only the office message is
        // kept for it.
        assertTrue(fails.get(elsewhere).endsWith("申报表税务机关的税局所在地与企业注册主管税务机关的税局所在地不一致，暂不支持该税种异地直连申报。"), fails.get(elsewhere));
        // The message names the org, the period and the form of XFSJFJ.
        assertTrue(fails.get(correction).startsWith("版本类型为‘更正申报’的记录不支持直连申报：org A 2024年01月01日 至 2024年01月31日 消费税及附加税费申报表"));
        Map<Long, String> tips = chain.getTipMsgFromValidateChain();
        assertEquals("借款合同：按次申报的应当自纳税义务发生之日起十五日内申报缴纳税款；超过缴款期限，将加收滞纳金。", tips.get(stamp));
        // Only the stamp declaration produces a tip.
        assertEquals(1, tips.size());
    }

    @Test
    void declaringAwayFromTheHomeOfficeNeedsPropertyTaxesQxyAndALoginConfig() {
        // QXY also serves CCXWS at away, while YZF serves it at a third office.
        seedChannel(SupplierEnum.QXY, away, DeclareTypeEnum.CCXWS);
        long other = seedTaxOffice(0L);
        seedChannel(SupplierEnum.YZF, other, DeclareTypeEnum.CCXWS);
        long withStamp = ccxws(away, "2021-01-01", "房产税", "印花税");
        long yzf = ccxws(other, "2021-01-01", "房产税");
        long noConfig = ccxws(away, "2022-01-01", "房产税", "土地增值税");
        long otherSystem = declare(away, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31", "taxsystem", 2L);

        Map<Long, String> fails = run(withStamp, yzf, noConfig, otherSystem).genFailMsgFromValidateChain();

        // otherSystem, with taxsystem 2, is not among the three failures even though it is
        // declared at away.
        assertEquals(3, fails.size());
        assertTrue(fails.get(withStamp).endsWith("暂不支持该税种异地直连申报。"));
        assertTrue(fails.get(yzf).endsWith("申报表税务机关的税局所在地与企业注册主管税务机关的税局所在地不一致，暂不支持异地直连申报。"));
        // noConfig has only taxes that pass the tax check and runs on QXY, but no login config
        // exists yet.
        assertTrue(fails.get(noConfig).startsWith("特定主体跨税局申报，需先在税企直连-基础设置-登录配置中"));

        // An enabled login config for the org, at an office created from away, lets noConfig pass
        // on a rerun.
        save("tsate_declare_config", "org", org, "enable", "1", "taxorgan", seedTaxOffice(away));
        assertTrue(run(noConfig).genFailMsgFromValidateChain().isEmpty());
    }

    @Test
    void correctionsPassOnlyForListedTypesOnQxyOrYzfWithoutSummaryTypesOnYzf() {
        long qxy = declare(home, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31", "versiontype", "gzsb");
        long qxySummary = declare(home, DeclareTypeEnum.ZZSYBNSR_YBHZ, "2024-01-01", "2024-01-31", "versiontype", "gzsb");
        long szyh = declare(home, DeclareTypeEnum.QYSDSJB, "2024-01-01", "2024-03-31", "versiontype", "gzsb");
        long yzfHome = seedTaxOffice(0L);
        seedChannel(SupplierEnum.YZF, yzfHome, DeclareTypeEnum.ZZSYBNSR_YBHZ);
        long yzfOrg = seedOrg("org Y", yzfHome);
        long yzfSummary = seedDeclare(yzfOrg, yzfHome, DeclareTypeEnum.ZZSYBNSR_YBHZ, "2024-01-01", "2024-01-31", "versiontype", "gzsb").getLong("id");

        Map<Long, String> fails = run(qxy, qxySummary, szyh, yzfSummary).genFailMsgFromValidateChain();

        // Corrections pass for ZZSYBNSR and its summary type on QXY, and fail for QYSDSJB on SZYH
        // and for the summary type on YZF.
        assertEquals(new HashSet<>(Arrays.asList(szyh, yzfSummary)), fails.keySet());
        assertTrue(fails.get(yzfSummary).startsWith("版本类型为‘更正申报’的记录不支持直连申报：org Y"));
    }
}
