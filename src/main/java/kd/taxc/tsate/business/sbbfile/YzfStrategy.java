/*
 * Builds the YZF supplier's task parameters and declaration-file records. Parameters are the
 * parent's base map, and for four declaration types the taxtype entry is overwritten with the tax
 * enum code of the record's tax type id. Records are created one per task parameter map from the
 * CCXWS query. Each record gets a JSON task context naming the voucher file type for the SBBFILE
 * execute type, and the map's taxTypeId is copied onto it.
 */
package kd.taxc.tsate.business.sbbfile;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.Supplier;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.TaxEnum;

/**
 * 申报表文件任务策略
 */
@Supplier(values = SupplierEnum.YZF)
public class YzfStrategy extends AbstracSbbfileStratege {


    /**
     * Key under which the model3 declaration type is passed to the CCXWS parameter query.
     */
    private static final String DECLARE_TYPE_NUMBER = "declaretype";

    @Override
    public List<Map<String, Object>> genTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum supplier) {
        List<Map<String, Object>> params = new ArrayList<>(4);
        // No override of genBaseTaskParamsByRecord exists in this class, so this is the parent's
        // base map.
        Map map = genBaseTaskParamsByRecord(record, nsrsbh, supplier);
        String declareType = record.getString("type");
        //这几类申报类型按记录的税种编码传taxtype
        if (DeclareTypeEnum.FCSCZTDSYS.getCode().equals(declareType) || DeclareTypeEnum.SZYS_A.getCode().equals(declareType)
                || DeclareTypeEnum.TCEPT.getCode().equals(declareType) || DeclareTypeEnum.QYSDSNB.getCode().equals(declareType)) {
            // Only FCSCZTDSYS, SZYS_A, TCEPT and QYSDSNB records reach this put; other types keep
            // whatever taxtype the base map carries, if any.
            map.put("taxtype", TaxEnum.valueOfId(record.getLong("taxtype")).getCode());
        }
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
        params.put(DECLARE_TYPE_NUMBER, declareType);
        params.put("channelnumber", supplier.getCode());
        //执行类型为申报表文件
        String executeType = ExecuteTypeEnums.SBBFILE.getExecuteType();
        List<Map<String, Object>> list = TsateCcxwsBussiness.getTaskParamByDeclareMainModel3(declareMain, params);
        //多个任务参数，结果记录也得生成多条
        for (Map<String, Object> map : list) {
            // The tax type id is passed as null at creation and set on the record from the map
            // further down.
            DynamicObject record = TsateDeclareRecordBusiness.newSbbfileObjectByDeclaremain(declareMain, supplier, null, DeclareTypeEnum.valueOfCode((String) map.get("declaretype")));
            //有执行类型时带上xzpz的任务上下文
            if (StringUtils.isNotBlank(executeType)) {
                // getPztypeByTaskType matches the literal strings SBBFILE, WSPZ, SBJT and KKJT, so
                // an execute type string outside those yields the QT code.
                String pztype = SbpzHelper.getPztypeByTaskType(executeType);
                // 新建根JSON对象
                JSONObject taskCtx = new JSONObject();
                // 新建xzpz子JSON对象
                JSONObject xzpzJson = new JSONObject();
                // The context ends up as {"xzpz":{"pztype":<code>}} serialized into
                // taskcontext_tag.
                xzpzJson.put("pztype", pztype);
                // 将xzpz对象添加到根对象中
                taskCtx.put("xzpz", xzpzJson);
                //设置任务上下文
                record.set("taskcontext_tag", taskCtx.toJSONString());
            }
            // This is copied straight from the task parameter map, so it is null whenever the map
            // has no taxTypeId entry.
            record.set("taxtype", map.get("taxTypeId"));
            // Each record is added only after its own map's tax type is set, so records from one
            // declaration can carry different tax types.
            records.add(record);
        }
        return records;
    }
}
