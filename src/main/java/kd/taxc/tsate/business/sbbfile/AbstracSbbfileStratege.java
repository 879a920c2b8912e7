/*
 * Strategy base for declaration-file tasks. A subclass for each supplier turns a declaration main
 * record into task records, and each task record into a list of background task parameter maps.
 * genBaseTaskParamsByRecord builds the entries those maps share, and the subclass then adds its
 * own.
 */
package kd.taxc.tsate.business.sbbfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

/**
 * 申报表文件任务策略：按通道由申报主表生成任务记录，由任务记录生成后台任务参数
 */
public abstract class AbstracSbbfileStratege {

    /**
     * 由申报表记录对象生成参数对象
     */
    public abstract List<Map<String, Object>> genTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum supplier);

    /**
     * 由申报主表生成申报记录对象
     */
    public abstract List<DynamicObject> genTaskRecordByDeclaremain(DynamicObject declareMain, SupplierEnum supplier);

    /**
     * 申报表文件任务的公共参数
     */
    Map<String, Object> genBaseTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum supplier) {
        // Every map built here is tagged with SBBFILE, so key, taskCode and taskId are "sbbfile",
        // "SBBFILE" and 2000000002.
        ExecuteTypeEnums executeType = ExecuteTypeEnums.SBBFILE;
        // Twelve entries go in. Capacity 16 with the default 0.75 load factor gives a resize
        // threshold of 12, so the map never grows.
        Map<String, Object> params = new HashMap<>(16);
        // A fresh 32-character UUID without hyphens is made on every call, so two maps built from
        // the same record get different message ids.
        params.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
        params.put("nsrsbh", nsrsbh);
        params.put("org", record.getLong("org.id"));
        params.put("recordid", record.getLong("id"));
        params.put("key", executeType.getKey());
        params.put("taskCode", executeType.getExecuteType());
        params.put("taskId", executeType.getId());
        // The supplier must not be null, because getCode is called on it directly.
        params.put("supplier", supplier.getCode());
        params.put("type", record.getString("type"));
        params.put("skssqq", record.getDate("skssqq"));
        params.put("skssqz", record.getDate("skssqz"));
        params.put("isQuery", Boolean.TRUE);
        return params;
    }
}
