/*
 * Loads a declaration checklist group together with its detail entries. It also finds declare
 * records that are still processing for given organizations and task types. Both read full entity
 * objects through BusinessDataServiceHelper rather than plain query rows.
 */
package kd.taxc.tsate.business;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * 申报清册
 */
public class TsateDeclareChecklistBusiness {

    private static final String META_KEY = "tsate_checklist_group";

    private static final String RECORD_META_KEY = "tsate_declare_record";

    /**
     * 申报清册（含清册明细checklist），不存在返回null
     */
    public static DynamicObject getById(Long id) {
        // Only the listed header and checklist entry fields are loaded. The comparison fields
        // period, collection item, item and voucher numbers are read from these entries.
        return BusinessDataServiceHelper.loadSingle(META_KEY,
                "id,org,checklist.id,checklist.skssqq,checklist.skssqz,checklist.zsxm,checklist.zspm,checklist.yzpzxh,checklist.dzsph,checklist.sbsx",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * 组织下这些任务类型仍在执行中的任务记录
     */
    public static DynamicObject[] getExistTaskNew(List<Long> orgIds, List<DynamicObject> taskTypes) {
        // Only the ids of the passed task type objects are used in the filter.
        List<Long> taskTypeIds = taskTypes.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        // The three conditions are ANDed, so a record must be processing, belong to one of the
        // organizations and have one of the task types.
        QFilter filter = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode())
                .and("org", "in", orgIds)
                .and("tasktype", "in", taskTypeIds);
        // The full field list from MetadataUtil is loaded, so callers see every field of each
        // record.
        return BusinessDataServiceHelper.load(RECORD_META_KEY, MetadataUtil.getAllFieldString(RECORD_META_KEY), new QFilter[]{filter});
    }
}
