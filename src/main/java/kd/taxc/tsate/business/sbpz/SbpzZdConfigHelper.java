/*
 * Decides whether a tax payment certificate or declaration-file record can be linked automatically
 * to declaration reports, and finds the reports it can be linked to. zdCheck routes by the
 * record's pztype to one of two checks. Each check accepts a one-to-many tax type or template
 * type, or a record whose sbb collection is still empty. zdSbbIds queries declared reports of the
 * same org, template types and period, then filters some template types by their entry rows.
 * zdSbbF7Qfilter turns that list, minus reports already in sbb, into a query filter, while
 * zdSbbZjMode judges one voucher against one report by fixed rules.
 */
package kd.taxc.tsate.business.sbpz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.enums.PzFileTypeEnum;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * The SBPZ_ONMULT arrays drive the certificate check and the SBFILE_ONMULT arrays the
 * declaration-file check. The lists differ, so the same tax type can be one-to-many for one record
 * kind and not the other, as 007 is.
 */
public class SbpzZdConfigHelper {

    /**
     * 一对一自动的税种
     */
    public static final String[] SBPZ_ON1_TAXTYPE = new String[]{"001", "002", "021", "004", "003", "009", "018", "011"};

    /**
     * 一对多自动的税种
     */
    public static final String[] SBPZ_ONMULT_TAXTYPE = new String[]{"008", "007"};

    /**
     * 一对一自动的模板类型
     */
    public static final String[] SBPZ_ON1_TEMPLATETYPE = new String[]{"FR0002", "FR0001", "FR0004", "FR0003", "zdsybs_jd", "zdsybs_yd", "totf_cjrjybzj", "whsyjsf"};

    /**
     * 一对多自动的模板类型
     */
    public static final String[] SBPZ_ONMULT_TEMPLATETYPE = new String[]{"qtsf_fsstysbb", "qtsf_tysbb"};

    /**
     * 一对一自动的税种
     */
    public static final String[] SBFILE_ON1_TAXTYPE = new String[]{"001", "002", "021", "004", "003", "007", "009", "018", "011", "027", "026"};

    /**
     * 一对多自动的税种
     */
    public static final String[] SBFILE_ONMULT_TAXTYPE = new String[]{"008", "025", "024", "023", "036", "034"};

    /**
     * 一对一自动的模板类型
     */
    public static final String[] SBFILE_ON1_TEMPLATETYPE = new String[]{"FR0001", "FR0002", "FR0003", "FR0004", "zdsybs_jd", "zdsybs_yd"};

    /**
     * 一对多自动的模板类型
     */
    public static final String[] SBFILE_ONMULT_TEMPLATETYPE = new String[]{"qtsf_fsstysbb", "qtsf_tysbb"};

    public static final String[] SBPZ_ZJ_TEMPLATETYPE = new String[]{"zdsybs_jd", "zdsybs_yd"};

    public static final String[] taxmode = new String[]{"001", "002", "007", "008", "009", "011", "018"};

    /**
     * Any pztype other than the two handled kinds yields false.
     */
    public static boolean zdCheck(DynamicObject pzDyn) {

        String pztypeCode = pzDyn.getString("pztype");
        PzFileTypeEnum pztype = PzFileTypeEnum.valueOfCode(pztypeCode);
        if (PzFileTypeEnum.WSZM == pztype) {
            return zdWspzCheck(pzDyn);
        } else if (PzFileTypeEnum.SBBFILE == pztype) {
            return zdSbbfileCheck(pzDyn);
        }
        return false;
    }


    /**
     * 获取可以自动关联的申报表id
     */
    public static List<Long> zdSbbIds(DynamicObject pzDyn) {

        String templatetype = pzDyn.getString("declaretype.number");
        String taxtype = pzDyn.getString("taxtype.number");
        Long orgId = pzDyn.getLong("org.id");

        Date skssqq = pzDyn.getDate("skssqq");
        Date skssqz = pzDyn.getDate("skssqz");
        // skssqz is passed through DateUtils.getDayFirst, and that adjusted value is what the
        // period filters and entry comparisons below use; skssqq is used as read.
        skssqz = DateUtils.getDayFirst(skssqz);
        // Report template types come from SbpzHelper for this declare type and tax type, and the
        // branches below test this list for specific template numbers.
        List<String> sbbTemplateType = SbpzHelper.getSbbTemplateType(templatetype, taxtype);
        QFilter sbbQ = new QFilter("org", "=", orgId);
        sbbQ.and(new QFilter("org", "=", orgId));
        sbbQ.and(new QFilter("templatetype", "in", sbbTemplateType));
        sbbQ.and(new QFilter("declarestatus", "=", "declared"));
        // For these template types the query only bounds the report period: its start must be on
        // or after the voucher start minus two years, and its end on or before the voucher end
        // plus two years. The exact period is then matched against entry rows below.
        if (sbbTemplateType.contains("ccxws") || sbbTemplateType.contains("qtsf_fsstysbb") || sbbTemplateType.contains("qtsf_tysbb")) {
            sbbQ.and(new QFilter("skssqq", ">=", DateUtils.addYear(skssqq, -2)));
            sbbQ.and(new QFilter("skssqz", "<=", DateUtils.addYear(skssqz, 2)));

        } else {
            // Other template types need the report period to equal the voucher period exactly, and
            // no entry check follows.
            sbbQ.and(new QFilter("skssqq", "=", skssqq));
            sbbQ.and(new QFilter("skssqz", "=", skssqz));
        }

        DynamicObject[] sbbTpoMainDyns = BusinessDataServiceHelper.load("tpo_declare_base", "id", new QFilter[]{sbbQ});
        List<Long> sbbids = Arrays.stream(sbbTpoMainDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());

        List<DynamicObject> filterSbbDyns = new ArrayList<>(10);
        // If the list holds ccxws, this branch wins even when a qtsf type is also present. A
        // report is kept when any entry row's tax code, mapped through SbpzHelper, equals the
        // voucher tax type and its dates fall on the same days as the voucher's; a null voucher
        // tax type matches nothing, and break adds each report at most once.
        if (sbbTemplateType.contains("ccxws")) {
            QFilter q = new QFilter("id", "in", sbbids);
            DynamicObject[] sbbDyns = BusinessDataServiceHelper.load("tcret_query_report", "id,taxtype,startdate,enddate", new QFilter[]{q});
            for (DynamicObject sbbDyn : sbbDyns) {
                for (DynamicObject entryDyn : sbbDyn.getDynamicObjectCollection("entryentity")) {
                    String entryRowTaxtypeNumber = entryDyn.getString("taxtype");
                    Date entryRowSkssqq = entryDyn.getDate("startdate");
                    Date entryRowSkssqz = entryDyn.getDate("enddate");
                    if (taxtype != null && taxtype.equals(SbpzHelper.tcretTaxCodeToBasedataNumber(entryRowTaxtypeNumber))
                            && DateUtils.isSameDay(skssqq, entryRowSkssqq) && DateUtils.isSameDay(skssqz, entryRowSkssqz)) {
                        filterSbbDyns.add(sbbDyn);
                        break;
                    }
                }
            }
        } else if (sbbTemplateType.contains("qtsf_fsstysbb") || sbbTemplateType.contains("qtsf_tysbb")) {
            QFilter q = new QFilter("id", "in", sbbids);
            DynamicObject[] sbbDyns = BusinessDataServiceHelper.load("totf_tysb_declare_main", "id,startdate,enddate", new QFilter[]{q});
            for (DynamicObject sbbDyn : sbbDyns) {
                for (DynamicObject entryDyn : sbbDyn.getDynamicObjectCollection("entryentity")) {
                    Date entryRowSkssqq = entryDyn.getDate("startdate");
                    Date entryRowSkssqz = entryDyn.getDate("enddate");
                    if (DateUtils.isSameDay(skssqq, entryRowSkssqq) && DateUtils.isSameDay(skssqz, entryRowSkssqz)) {
                        filterSbbDyns.add(sbbDyn);
                        break;
                    }
                }
            }

        } else {
            // Every report from the first query is kept as loaded.
            filterSbbDyns.addAll(Arrays.asList(sbbTpoMainDyns));

        }

        return filterSbbDyns.stream().map(sbb -> sbb.getLong("id")).collect(Collectors.toList());
    }


    public static QFilter zdSbbF7Qfilter(DynamicObject pzDyn){
        List<Long> allCanZdSbbids = zdSbbIds(pzDyn);
        DynamicObjectCollection sbbDyns = pzDyn.getDynamicObjectCollection("sbb");
        // IDs of reports already linked, read from the fbasedataid of each sbb row.
        List<Long> areadyZdSbbids = sbbDyns.stream().map(sbbDyn -> sbbDyn.getLong("fbasedataid.id")).collect(Collectors.toList());
        // removeAll drops every occurrence of each linked id, so candidates [1, 2, 3] with linked
        // [2] leave [1, 3] in the filter.
        allCanZdSbbids.removeAll(areadyZdSbbids);
        return new QFilter("id", "in", allCanZdSbbids);
    }




    /**
     * 完税凭证是否可自动关联申报表：一对多的税种或模板类型，或尚未关联申报表时返回true
     *
     * @param pzDyn
     * @return
     */
    public static boolean zdWspzCheck(DynamicObject pzDyn) {
        String templatetype = pzDyn.getString("declaretype.number");
        String taxtype = pzDyn.getString("taxtype.number");
        //自动关联的
        if (Arrays.asList(SBPZ_ONMULT_TAXTYPE).contains(taxtype)) return true;
        if (Arrays.asList(SBPZ_ONMULT_TEMPLATETYPE).contains(templatetype)) return true;
        //手工关联的--无申报表
        if (pzDyn.getDynamicObjectCollection("sbb").size() == 0) {
            // Reached only when neither list matches, so tax type 008 with two linked reports
            // passes above, while tax type 001 with one linked report falls through to false.
            return true;
        }
        return false;
    }


    /**
     * 申报表文件是否可自动关联申报表：一对多的税种或模板类型，或尚未关联申报表时返回true
     *
     * @param pzDyn
     * @return
     */
    public static boolean zdSbbfileCheck(DynamicObject pzDyn) {
        String templatetype = pzDyn.getString("declaretype.number");
        String taxtype = pzDyn.getString("taxtype.number");

        //自动关联的
        if (Arrays.asList(SBFILE_ONMULT_TAXTYPE).contains(taxtype)) return true;
        // Unlike the certificate check, 007 is not one-to-many here, so a declaration file with
        // tax type 007 and one linked report returns false; 025 passes however many reports are
        // linked.
        if (Arrays.asList(SBFILE_ONMULT_TEMPLATETYPE).contains(templatetype)) return true;
        //手工关联的--无申报表
        if (pzDyn.getDynamicObjectCollection("sbb").size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * The rules run in order and the first match returns true.
     */
    public static boolean zdSbbZjMode(DynamicObject pzDyn, DynamicObject sbbMainDyn) {
        String pzType = pzDyn.getString("pztype");
        PzFileTypeEnum pzFileTypeEnum = PzFileTypeEnum.valueOfCode(pzType);
        // Declaration-file vouchers never qualify, whatever the report.
        if (PzFileTypeEnum.SBBFILE == pzFileTypeEnum) return false;

        String pzTemplatetype = pzDyn.getString("declaretype.number");
        String pzTaxtype = pzDyn.getString("taxtype.number");

        String sbbTemplateType = sbbMainDyn.getString("templatetype.number");
        List<String> zj = Arrays.asList("zzsybnsr", "zzsxgmnsr", "zzsybnsr_hz_zjg", "zzsybnsr_yz_fzjg",
                "zzsybnsr_yz_zjg", "zzsybnsr_zjg", "zzsybnsr_ybhz", "xfsjfj", "xfsjfj_sbb_hz", "whsyjsf");
        // A report template in this list qualifies regardless of the voucher's tax type or
        // template.
        if (zj.contains(sbbTemplateType)) return true;
        if ("007".equals(pzTaxtype)) return true;
        // For tax type 008 the report is reloaded with its entry rows and qualifies only if more
        // than one row maps to 008. Two such rows return true, while one row falls through to the
        // template check.
        if ("008".equals(pzTaxtype)) {
            QFilter sbbQ = new QFilter("id", "in", sbbMainDyn.getLong("id"));
            DynamicObject[] sbbDyns = BusinessDataServiceHelper.load("tcret_query_report", "id,taxtype", new QFilter[]{sbbQ});
            for (DynamicObject sbbDyn : sbbDyns) {
                //同一申报表中008税种的分录多于一行
                List<DynamicObject> listYhsEntry = sbbDyn.getDynamicObjectCollection("entryentity").stream().filter(entryDyn ->
                        SbpzHelper.tcretTaxCodeToBasedataNumber(entryDyn.getString("taxtype")).equals("008")).collect(Collectors.toList());
                if (listYhsEntry.size() > 1) return true;
            }
        }
        // Last, a voucher template of qtsf_tysbb or qtsf_fsstysbb qualifies; anything else returns
        // false.
        if ("qtsf_tysbb".equals(pzTemplatetype) || "qtsf_fsstysbb".equals(pzTemplatetype)) return true;

        return false;

    }


}
