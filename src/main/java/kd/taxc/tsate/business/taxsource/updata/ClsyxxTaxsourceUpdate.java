/*
 * Updates vehicle tax-source records. After the default merge from DefaultTaxsourceUpdate, each
 * result gets an account org, status "C", withheld set to false, deduction dates and ratios from
 * tpo_taxdeduction, and a number taken from vin when it is empty. initBeforeUpdate must run first,
 * because it builds the tax-org to account-org map that updateTaxsourceOriginBill reads.
 * afterUpdate does nothing.
 */
package kd.taxc.tsate.business.taxsource.updata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.DynamicObjectUtils;

public class ClsyxxTaxsourceUpdate extends DefaultTaxsourceUpdate {

    /**
     * Maps a tax org id to its default account org id and is filled once per batch from every tax
     * source record's org. A tax org with no entry gets null in accountorg.
     */
    Map<Long, Long> taxWithAccountOrgId = new HashMap<>(8);

    @Override
    public void initBeforeUpdate() {
        super.initBeforeUpdate();
        initAccountOrgId();
    }

    @Override
    public void afterUpdate() {
    }

    private void initAccountOrgId(){
        List<Long> taxorgIds = getTaxsourceDyns().stream().map(item->item.getLong("org.id")).collect(Collectors.toList());
        Map<Long,Long> taxWithAccount = OrgRelationDataServiceHelper.getDefaultAccountOrgByTaxOrgInAccountToTax(taxorgIds);
        taxWithAccountOrgId.putAll(taxWithAccount);
    }

    @Override
    public DynamicObject updateTaxsourceOriginBill(DynamicObject taxsourceDyn,DynamicObject originBillDyn){
        // The parent merge runs first, so the fields set below overwrite anything it copied, and
        // the result is already in the after-update list.
        DynamicObject afterUpdateDyn = super.updateTaxsourceOriginBill(taxsourceDyn, originBillDyn);
        Long taxorg = taxsourceDyn.getLong("org.id");
        afterUpdateDyn.set("accountorg",taxWithAccountOrgId.get(taxorg));
        afterUpdateDyn.set("status","C");
        afterUpdateDyn.set("withheld",false);
        dealJmxzInfo(afterUpdateDyn);
        dealClsbh(afterUpdateDyn);
        return afterUpdateDyn;
    }

    /**
     * Only a blank number is replaced by vin, and an existing number is kept.
     */
    private void dealClsbh(DynamicObject afterUpdateDyn){
        String number = afterUpdateDyn.getString("number");
        if (StringUtils.isEmpty(number)){
            String clsbh = afterUpdateDyn.getString("vin");
            afterUpdateDyn.set("number",clsbh);
        }
    }

    /**
     * Collects every taxdeduction id from the entry rows, fetches them in one query, then fills
     * each row from its record. Rows with no fetched record stay as they are. Type "1" forces
     * ratio 1, and start and end always take the deduction's dates.
     */
    private void dealJmxzInfo(DynamicObject clsyDyn){
        DynamicObjectCollection jmDyns = clsyDyn.getDynamicObjectCollection("entryentity");
        List<Long> deductionIds = new ArrayList<>(10);
        for(DynamicObject dyn:jmDyns){
            Long deductionId = DynamicObjectUtils.getDynamicObjectValue(dyn,"taxdeduction");
            deductionIds.add(deductionId);
        }
        DynamicObjectCollection deducetionDyns = QueryServiceHelper.query("tpo_taxdeduction"
                ,"id,deductiontype,startdate,enddate",new QFilter[]{new QFilter("id","in",deductionIds )});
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
            }
            dyn.set("start",deductionDyn.getDate("startdate"));
            dyn.set("end",deductionDyn.getDate("enddate"));
        }
    }
}
