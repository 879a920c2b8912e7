/*
 * Builds the ZWY supplier's task parameters and declaration-file records. Task parameters are the
 * parent's base map with nothing added. A CCXWS declaration is split by the taxes it contains into
 * at most two records. One FCSCZTDSYS record is made if property or urban land-use tax is present,
 * and one YHS record if stamp duty is present. Any other declaration type gives a single record
 * with a null declaration type. In every case the tax type id passed is null.
 */
package kd.taxc.tsate.business.sbbfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.Supplier;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxEnum;

/**
 * 申报表文件任务策略
 */
@Supplier(values = SupplierEnum.ZWY)
public class ZwyStrategy extends AbstracSbbfileStratege {


    /**
     * 由申报表记录对象生成参数对象
     *
     * @param record 申报记录对象
     * @param nsrsbh 纳税人识别号
     * @return 任务参数
     */
    @Override
    public List<Map<String, Object>> genTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum supplier) {
        List<Map<String, Object>> params = new ArrayList<>(4);
        // No supplier-specific keys are added; the base map is returned as built.
        Map map = genBaseTaskParamsByRecord(record, nsrsbh, supplier);
        params.add(map);
        return params;
    }

    /**
     * 由申报主表生成申报记录对象
     *
     * @param declaremain model3申报主表对象
     * @return 申报记录对象
     */
    @Override
    public List<DynamicObject> genTaskRecordByDeclaremain(DynamicObject declaremain, SupplierEnum supplier) {
        List<DynamicObject> records = new ArrayList<>(4);
        // The model3 type string is resolved to an enum so it can be compared by identity with
        // CCXWS.
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(DeclarationMainFormBusniess.getDeclareTypeByModel3(declaremain));
        if (DeclareTypeEnum.CCXWS == declareType) {
            //含房产税或城镇土地使用税的生成房土一条记录，含印花税的生成印花一条记录
            String sbbid = declaremain.getLong("id") + "";
            List<String> sbbids = new ArrayList<>();
            sbbids.add(sbbid);
            Map<String, Set<TaxEnum>> maps = TsateCcxwsBussiness.queryCcxwsSbbTaxType2(sbbids);
            Set<TaxEnum> taxTypes = maps.get(sbbid);
            boolean fctdsys = false, yhs = false;
            // The flags collapse any number of matching taxes into one record each; taxes other
            // than these three add nothing. For example, {FCS, CZTDSYS, YHS} gives two records,
            // {FCS, CZTDSYS} gives one, and a CCXWS form with none of them gives an empty list.
            for (TaxEnum taxEnum : taxTypes) {
                if (TaxEnum.FCS == taxEnum || TaxEnum.CZTDSYS == taxEnum) {
                    fctdsys = true;
                } else if (TaxEnum.YHS == taxEnum) {
                    yhs = true;
                }
            }
            if (fctdsys) {
                // The property and land-use record is added before the stamp-duty record.
                DynamicObject record = genTaskRecordByDeclaremain(declaremain, supplier, null, DeclareTypeEnum.FCSCZTDSYS);
                records.add(record);
            }
            if (yhs) {
                DynamicObject record = genTaskRecordByDeclaremain(declaremain, supplier, null, DeclareTypeEnum.YHS);
                records.add(record);
            }
        } else {
            // Both the tax type id and the declaration type are passed as null for non-CCXWS
            // forms.
            DynamicObject record = genTaskRecordByDeclaremain(declaremain, supplier, null, null);
            records.add(record);
        }
        return records;
    }

    /**
     * Private overload that delegates record creation to TsateDeclareRecordBusiness; it shares the
     * public method's name but takes extra tax type and declaration type arguments.
     */
    private DynamicObject genTaskRecordByDeclaremain(DynamicObject declaremain, SupplierEnum supplier, Long taxTypeId, DeclareTypeEnum declareTypeEnum) {
        return TsateDeclareRecordBusiness.newSbbfileObjectByDeclaremain(declaremain, supplier, taxTypeId, declareTypeEnum);
    }
}
