/*
 * Builds the QXY supplier's task parameters and declaration-file records. genTaskParamsByRecord
 * starts from the parent's base parameter map, adds the record's tax type number and sets a
 * typeNumber. For combined property and land-use declarations, typeNumber is replaced by a tax
 * code. genTaskRecordByDeclaremain works in the other direction. It asks TsateCcxwsBussiness for
 * task parameter maps for a model3 declaration main form and creates one new record per map,
 * taking the tax type id from the map or from the template-type mapping.
 */
package kd.taxc.tsate.business.sbbfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.TemplateTaxtypeMappingBusiness;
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
@Supplier(values = SupplierEnum.QXY)
public class QxyStrategy extends AbstracSbbfileStratege {

    private static final String PARAMS_TAXTYPE = "taxtype";
    private static final String DECLARE_TYPE_NUMBER = "declaretype";

    @Override
    Map<String, Object> genBaseTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum supplier) {
        // The parent builds the common parameters first, so the taxtype entry put next replaces
        // any taxtype value the base map already holds.
        Map<String, Object> params = super.genBaseTaskParamsByRecord(record, nsrsbh, supplier);
        params.put(PARAMS_TAXTYPE, record.getString("taxtype.number"));
        return params;
    }

    @Override
    public List<Map<String, Object>> genTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum suppier) {
        List<Map<String, Object>> params = new ArrayList<>(8);
        Map map = genBaseTaskParamsByRecord(record, nsrsbh, suppier);
        // putIfAbsent keeps a typeNumber that the base map already supplies; only when it is
        // missing does the record's declaration type code fill it.
        map.putIfAbsent("typeNumber", record.getString("type"));
        //如果是房产土地的类型，还得按税种区分
        if (DeclareTypeEnum.FCSCZTDSYS.getCode().equals(record.getString("type"))) {
            // For FCSCZTDSYS records this put is unconditional, so it overrides even a
            // base-supplied typeNumber with the code of the tax enum found by the record's taxtype
            // id.
            map.put("typeNumber", TaxEnum.valueOfId(record.getLong( "taxtype")).getCode());
        }
        // One record always yields exactly one parameter map here, returned in a list to match the
        // overridden signature.
        params.add(map);
        return params;
    }


    /**
     * 由申报主表生成申报记录对象
     *
     * @param declareMain model3申报主表对象
     * @return 申报记录对象
     */
    @Override
    public List<DynamicObject> genTaskRecordByDeclaremain(DynamicObject declareMain, SupplierEnum supplier) {

        List<DynamicObject> records = new ArrayList<>(4);
        Map<String, Object> params = new HashMap<>();
        String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(declareMain);
        // The query receives the declaration type derived from the model3 form and the supplier's
        // channel code.
        params.put(DECLARE_TYPE_NUMBER, declareType);
        params.put("channelnumber", supplier.getCode());
        List<Map<String, Object>> list = TsateCcxwsBussiness.getTaskParamByDeclareMainModel3(declareMain, params);
        //多个任务参数，结果记录也得生成多条
        for (Map<String, Object> map : list) {
            //任务参数中没有税种id时按申报表类型取税种id
            Long taxcTypeId = map.get("taxTypeId") == null ? TemplateTaxtypeMappingBusiness.getTaxcTypeIdObjByTepType((String) map.get("declaretype")) : (Long) map.get("taxTypeId");
            DynamicObject record = TsateDeclareRecordBusiness.newSbbfileObjectByDeclaremain(declareMain, supplier, taxcTypeId, DeclareTypeEnum.valueOfCode((String) map.get("declaretype")));
            records.add(record);
        }
        // If the query returns no maps, no records are created and the list is empty.
        return records;
    }
}
