/*
 * Updates property-lease tax-source records. initBeforeUpdate loads the tdm_fcs_basic_info rows
 * matching the tax source numbers, indexed by number and by id, along with the tax-org to
 * account-org map. updateTaxsourceOriginBill drops the original bill's rental rows and runs the
 * default merge. It then sets the contract number, basic-info link, account org, per-period rental
 * sub-rows, status and deductions. afterUpdate, run once all records are updated, copies the
 * filing limit and time point from each linked basic info's basedatafield record onto the updated
 * records.
 */
package kd.taxc.tsate.business.taxsource.updata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.DynamicObjectUtils;
import kd.taxc.tsate.common.util.DateUtils;

public class FcczxxTaxsourceUpdate extends DefaultTaxsourceUpdate {

    /**
     * Both maps hold the same basic-info rows. The one keyed by number serves lookups during
     * updates, and the one keyed by id serves afterUpdate, which only has the id stored in
     * fcsbasicinfo.
     */
    private Map<String, DynamicObject> fcjcNumberDynMap = new HashMap<>(8);
    private Map<Long, DynamicObject> fcjcIdDynMap = new HashMap<>(8);

    Map<Long, Long> taxWithAccountOrgId = new HashMap<>(8);

    @Override
    public void initBeforeUpdate() {
        super.initBeforeUpdate();
        initFcjcNumberDynMap();
        initAccountOrgId();
    }

    private void initAccountOrgId() {
        List<Long> taxorgIds = getTaxsourceDyns().stream().map(item -> item.getLong("org.id")).collect(Collectors.toList());
        Map<Long, Long> taxWithAccount = OrgRelationDataServiceHelper.getDefaultAccountOrgByTaxOrgInAccountToTax(taxorgIds);
        taxWithAccountOrgId.putAll(taxWithAccount);
    }

    private void initFcjcNumberDynMap() {
        List<String> taxsourceNumbers = getTaxsourceDyns().stream().map(item -> item.getString("taxsourcenumber")).collect(Collectors.toList());
        // basedatafield is selected both as a value and as basedatafield.id, so getBasedataId can
        // read the id in whichever form the row holds it.
        DynamicObjectCollection fcjcDyns = QueryServiceHelper.query("tdm_fcs_basic_info", "id,number,basedatafield,basedatafield.id", new QFilter[]{new QFilter("number", "in", taxsourceNumbers)});
        for (DynamicObject dyn : fcjcDyns) {
            fcjcNumberDynMap.put(dyn.getString("number"), dyn);
            fcjcIdDynMap.put(dyn.getLong("id"), dyn);
        }
    }

    @Override
    public DynamicObject updateTaxsourceOriginBill(DynamicObject taxsourceDyn, DynamicObject originBillDyn) {
        // The old rental rows go straight into the shared delete map, and the collection is
        // emptied before the default merge. This way the original bill enters the merge with no
        // rental rows, and the removed rows still get deleted.
        if (originBillDyn != null) {
            DynamicObjectCollection rententryentityDyns = originBillDyn.getDynamicObjectCollection("rententryentity");
            for (DynamicObject rententryentityDyn : rententryentityDyns) {
                List<DynamicObject> deletelist = getDeleteEntrys().computeIfAbsent(rententryentityDyn.getDataEntityType(), k -> new ArrayList<>(10));
                deletelist.add(rententryentityDyn);
            }
            rententryentityDyns.clear();
        }

        DynamicObject afterUpdateDyn = super.updateTaxsourceOriginBill(taxsourceDyn, originBillDyn);

        Long taxorg = taxsourceDyn.getLong("org.id");
        String taxsourceNumber = taxsourceDyn.getString("taxsourcenumber");
        // The contract number comes from the original bill when it has one and otherwise from the
        // tax source number, which is also used when there is no original bill.
        if (originBillDyn != null) {
            String htbh = originBillDyn.getString("leasecontractno");
            if (StringUtils.isNotEmpty(htbh)) {
                afterUpdateDyn.set("leasecontractno", htbh);
            } else {
                afterUpdateDyn.set("leasecontractno", taxsourceNumber);
            }
        } else {
            afterUpdateDyn.set("leasecontractno", taxsourceNumber);
        }
        // Links the basic info only when its number equals the tax source number; otherwise
        // fcsbasicinfo keeps what the merge left.
        DynamicObject fcjcDyn = fcjcNumberDynMap.get(taxsourceNumber);
        if (fcjcDyn != null) {
            afterUpdateDyn.set("fcsbasicinfo", fcjcDyn.getLong("id"));
        }
        afterUpdateDyn.set("accorg", taxWithAccountOrgId.get(taxorg));
        // For each rental row, the period text built from its dates is compared with the sub-rows'
        // skperiod. Matching sub-rows get the row's rent income, and when none match, a new
        // sub-row is added. For example, a season row starting in month 5 yields the
        // second-quarter text, so an existing sub-row with that text is updated rather than
        // duplicated.
        afterUpdateDyn.getDynamicObjectCollection("rententryentity").forEach(item -> {
            Date start = item.getDate("startdate");
            Date end = item.getDate("enddate");
            String periodType = DateUtils.getTaxLimit(start, end);
            BigDecimal rental = item.getBigDecimal("rentincome");
            DynamicObjectCollection subEntryEntityDyns = item.getDynamicObjectCollection("subentryentity");
            boolean existSubEntry = false;
            for (DynamicObject subEntryRow : subEntryEntityDyns) {
                String skperiod = subEntryRow.getString("skperiod");
                String newPeriodType = generateTaxPeriodDescription(periodType, start, end);
                // A null skperiod becomes empty, so it never matches, because every generated
                // description is non-empty.
                if (skperiod == null) {
                    skperiod = "";
                }
                if (skperiod.equals(newPeriodType)) {
                    existSubEntry = true;
                    subEntryRow.set("rental", rental);
                }
            }
            if (!existSubEntry) {
                DynamicObject subDyn = subEntryEntityDyns.addNew();
                subDyn.set("skperiod", generateTaxPeriodDescription(periodType, start, end));
                subDyn.set("rental", rental);
            }
        });
        afterUpdateDyn.set("status", "C");
        dealJmxzInfo(afterUpdateDyn);
        return afterUpdateDyn;
    }

    @Override
    public void afterUpdate() {
        super.afterUpdate();
        setSdglRelationInfo();
    }

    /**
     * Looks up the basedatafield records of all basic infos loaded at init in one query. It then
     * follows each updated record through its fcsbasicinfo id to the basic info and on to that
     * record. Records missing any link are skipped unchanged.
     */
    private void setSdglRelationInfo() {
        List<Long> sdglIds = new ArrayList<>(10);
        for (DynamicObject dyn : fcjcNumberDynMap.values()) {
            Long sdglIdAfterUpdate = getSdglId(dyn);
            if (sdglIdAfterUpdate != null && sdglIdAfterUpdate != 0L) {
                sdglIds.add(sdglIdAfterUpdate);
            }
        }

        String selectK = "id,fcsbyhire,fcsbyhirelimit,fcsbyprice,fcsbypricelimit,declarebymonth,declarebyseason,declarebyyeartype,declarebyyearlimit,declarebyhalfyear";
        DynamicObjectCollection sdglDyns = QueryServiceHelper.query("tpo_tcret_fcs_apanage", selectK, new QFilter[]{new QFilter("id", "in", sdglIds)});
        Map<Long, DynamicObject> sdglMap = sdglDyns.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item));

        for (DynamicObject afterUpdateDyn : getAfterUpdateDyns()) {
            Long fcId = getFcId(afterUpdateDyn);
            if (fcId == null || fcId == 0L) {
                continue;
            }
            DynamicObject fcjcDyn = fcjcIdDynMap.get(fcId);
            if (fcjcDyn == null) {
                continue;
            }
            Long sdglId = getSdglId(fcjcDyn);

            DynamicObject sdglDyn = sdglMap.get(sdglId);
            if (sdglDyn == null) {
                continue;
            }
            String sdglCzjzNsqx = sdglDyn.getString("fcsbyhirelimit");
            afterUpdateDyn.set("fcsbyhirelimit", sdglCzjzNsqx);
            // Chooses which filing-time field to read based on the limit. Any limit other than
            // month, season, year or halfyear leaves all time-point fields untouched.
            String zltypeFieldK = "month".equals(sdglCzjzNsqx)?"declarebymonth"
                    : "season".equals(sdglCzjzNsqx)?"declarebyseason"
                    : "year".equals(sdglCzjzNsqx)?"declarebyyeartype"
                    : "halfyear".equals(sdglCzjzNsqx)?"declarebyhalfyear":null;
            if (zltypeFieldK!=null){
                String zltype = sdglDyn.getString(zltypeFieldK);
                // The time point joins the limit and the field value. For example, limit "year"
                // with declarebyyeartype "after" gives "yearafter" and sets aftermonth to "1".
                // endmonth is always cleared.
                afterUpdateDyn.set("taxtimepoint",sdglCzjzNsqx+zltype);
                if ("year".equals(sdglCzjzNsqx) && "after".equals(zltype)){
                    afterUpdateDyn.set("aftermonth","1");
                }else{
                    afterUpdateDyn.set("aftermonth",null);
                }
                afterUpdateDyn.set("endmonth",null);
                // Only halfyear with "before" fixes the half-year months at "6" and "12"; every
                // other case clears both.
                if ("halfyear".equals(sdglCzjzNsqx) && "before".equals(zltype)){
                    afterUpdateDyn.set("firsthalfmonth","6");
                    afterUpdateDyn.set("secondhalfmonth","12");
                }else{
                    afterUpdateDyn.set("firsthalfmonth",null);
                    afterUpdateDyn.set("secondhalfmonth",null);
                }
            }

        }
    }

    private Long getSdglId(DynamicObject dyn) {
        return getBasedataId(dyn, "basedatafield");
    }

    private Long getFcId(DynamicObject dyn) {
        return getBasedataId(dyn, "fcsbasicinfo");
    }

    /**
     * Returns the id whether the property holds a loaded object or a bare Long id. Any other
     * value, null included, gives null, which the callers skip just as they skip 0.
     */
    private Long getBasedataId(DynamicObject dyn, String propName) {
        Object sd = dyn.get(propName);
        if (sd instanceof DynamicObject) {
            return dyn.getLong(propName + ".id");
        } else if (sd instanceof Long) {
            return dyn.getLong(propName);
        }
        return null;
    }

    /**
     * Builds the period text from the start date's year and month; Date counts years from 1900 and
     * months from 0, hence the offsets. The season number is (month - 1) / 3 + 1, so month 7 gives
     * 3. A half-year is the first half only when both start and end months are at most 6, so start
     * month 5 with end month 8 gives the second half. periodType must not be null, because a
     * switch on a null String throws NullPointerException.
     */
    public static String generateTaxPeriodDescription(String periodType, Date startDate, Date endDate) {
        String description = "";
        int startYear = startDate.getYear() + 1900;
        int startMonth = startDate.getMonth() + 1;
        int endMonth = endDate.getMonth() + 1;

        switch (periodType) {
            case "month":
                description = String.format("%d年%02d月份", startYear, startMonth);
                break;
            case "season":
                description = String.format("%d年%d季度", startYear, (startMonth - 1) / 3 + 1);
                break;
            case "halfyear":
                if (startMonth <= 6 && endMonth <= 6) {
                    description = String.format("%d年上半年", startYear);
                } else {
                    description = String.format("%d年下半年", startYear);
                }
                break;
            case "year":
                description = String.format("%d年", startYear);
                break;
            default:
                description = "未知申报周期";
                break;
        }
        return description;
    }


   /**
    * Uses the same two-pass lookup as the other handlers and reads each deduction's type and
    * number. Type "1" sets ratio 1, "2" sets 0.5, and "6" clears ratio and sets monthly. After
    * that, the five listed deduction numbers override the ratio with 0.08 whatever the type, and
    * every matched row gets registerule "3". Rows whose deduction is not found stay unchanged.
    */
   private void dealJmxzInfo(DynamicObject fcjcDyn){
        DynamicObjectCollection jmDyns = fcjcDyn.getDynamicObjectCollection("entryentity");
        List<Long> deductionIds = new ArrayList<>(10);
        for(DynamicObject dyn:jmDyns){
            Long deductionId = DynamicObjectUtils.getDynamicObjectValue(dyn,"taxdeduction");
            deductionIds.add(deductionId);
        }
        DynamicObjectCollection deducetionDyns = QueryServiceHelper.query("tpo_taxdeduction"
                ,"id,deductiontype,number",new QFilter[]{new QFilter("id","in",deductionIds )});
        Map<Long,DynamicObject> idWithDeductionDyn = deducetionDyns.stream().collect(Collectors.toMap(obj->obj.getLong("id"),obj->obj));
        for(DynamicObject dyn:jmDyns){
            Long deductionId = DynamicObjectUtils.getDynamicObjectValue(dyn,"taxdeduction");
            DynamicObject deductionDyn = idWithDeductionDyn.get(deductionId);
            if (deductionDyn == null){
                continue;
            }
            String deductiontype = deductionDyn.getString("deductiontype");
            if ("1".equals(deductiontype)){
                dyn.set("ratio",1);
            }else if ("2".equals(deductiontype)){
                dyn.set("ratio",0.5);
            }
            else if ("6".equals(deductiontype)){
                dyn.set("ratio",null);
                dyn.set("monthly",true);
            }

            Set<String> specialDeduction = new HashSet<>(Arrays.asList("08011707", "08011708", "08011709", "08011710" ,"08129917"));
            String decuctionNumber = deductionDyn.getString("number");
            if(specialDeduction.contains(decuctionNumber)){
                dyn.set("ratio",0.08);
            }
            dyn.set("registerule","3");
        }
    }
}
