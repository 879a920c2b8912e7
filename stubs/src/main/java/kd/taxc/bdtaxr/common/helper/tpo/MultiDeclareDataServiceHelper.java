// Stand-in for the sister app's declaration-main data service over both model versions:
// 3.0 rows in tpo_declare_main_tsc, 2.0 rows in tcvat_nsrxx. Empty or null status lists and null
// dates do not filter. An updated row of another entity (the declaration list) is written onto the
// declaration main row of its id as well.
package kd.taxc.bdtaxr.common.helper.tpo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.tpo.DeclareMainTableBusiness;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;

public class MultiDeclareDataServiceHelper {

    private static final ModelVersionEnum[] VERSIONS = {ModelVersionEnum.MODEL3, ModelVersionEnum.MODEL2};

    public static TaxResult<List<DynamicObject>> queryDeclareMainByIds(List<Long> ids) {
        return call(() -> load(Collections.singletonList(new QFilter("id", "in", ids))));
    }

    public static TaxResult<List<DynamicObject>> updateDeclareMainTable(List<DynamicObject> declares, DeclareOperationEnum operation, String appId) {
        return call(() -> {
            DynamicObject[] saved = SaveServiceHelper.save(declares.toArray(new DynamicObject[0]));
            for (DynamicObject declare : saved) {
                ModelVersionEnum main = versionOf(declare) != null ? null : versions(Collections.singletonList(declare.getLong("id"))).get(declare.getLong("id"));
                if (main != null) {
                    DynamicObject row = BusinessDataServiceHelper.loadSingle(declare.getLong("id"), main.getEntity());
                    declare.getPropertyNames().forEach(name -> row.set(name, declare.get(name)));
                    SaveServiceHelper.save(new DynamicObject[]{row});
                }
            }
            Map<ModelVersionEnum, List<DynamicObject>> byVersion = new LinkedHashMap<>();
            for (DynamicObject declare : saved) {
                byVersion.computeIfAbsent(versionOf(declare), k -> new ArrayList<>()).add(declare);
            }
            byVersion.forEach((version, list) -> {
                List<Long> ids = new ArrayList<>();
                list.forEach(d -> ids.add(d.getLong("id")));
                DeclareMainTableBusiness.triggerDeclareMainEvent(ids, list, version, operation, appId, null);
            });
            return new ArrayList<>(Arrays.asList(saved));
        });
    }

    public static TaxResult<Map<Long, ModelVersionEnum>> queryModelVersionByIds(List<Long> ids) {
        return call(() -> versions(ids));
    }

    public static TaxResult<Map<Long, ModelVersionEnum>> queryModelVersionByObjs(List<DynamicObject> declares) {
        return call(() -> {
            Map<Long, ModelVersionEnum> result = new HashMap<>(8);
            List<Long> unknown = new ArrayList<>();
            for (DynamicObject declare : declares) {
                ModelVersionEnum version = versionOf(declare);
                if (version != null) {
                    result.put(declare.getLong("id"), version);
                } else {
                    unknown.add(declare.getLong("id"));
                }
            }
            if (!unknown.isEmpty()) {
                result.putAll(versions(unknown));
            }
            return result;
        });
    }

    public static TaxResult<List<DynamicObject>> queryDeclareMainTableBySbrqAndStatus(Date from, Date to, List<String> declareStatus, List<String> payStatus) {
        return call(() -> load(filters("sbrq", from, to, declareStatus, payStatus)));
    }

    public static TaxResult<List<DynamicObject>> queryDeclareMainTableByCreateTimeAndStatus(Date from, Date to, List<String> declareStatus, List<String> payStatus) {
        return call(() -> load(filters("createtime", from, to, declareStatus, payStatus)));
    }

    public static TaxResult<List<DynamicObject>> queryDeclareMainTableByStatus(List<String> declareStatus, List<String> payStatus) {
        return call(() -> load(filters(null, null, null, declareStatus, payStatus)));
    }

    /** The declaration data (main row) of either version, or null when there is none. */
    @SuppressWarnings("unchecked")
    public static <T> TaxResult<T> queryDeclareDataById(Long id) {
        TaxResult<List<DynamicObject>> rows = queryDeclareMainByIds(Collections.singletonList(id));
        if (!rows.isSuccess()) {
            return new TaxResult<>(false, rows.getCode(), rows.getMessage(), null);
        }
        return rows.getData().isEmpty() ? null : new TaxResult<>(true, "200", null, (T) new DeclareResponseModel(rows.getData().get(0)));
    }

    private static <T> TaxResult<T> call(Supplier<T> supplier) {
        try {
            return new TaxResult<>(true, "200", null, supplier.get());
        } catch (RuntimeException e) {
            return new TaxResult<>(false, "500", e.getMessage(), null);
        }
    }

    private static ModelVersionEnum versionOf(DynamicObject declare) {
        String entity = declare.getDataEntityType().getName();
        for (ModelVersionEnum version : VERSIONS) {
            if (version.getEntity().equals(entity)) {
                return version;
            }
        }
        return null;
    }

    private static Map<Long, ModelVersionEnum> versions(List<Long> ids) {
        Map<Long, ModelVersionEnum> result = new HashMap<>(8);
        for (int i = VERSIONS.length - 1; i >= 0; i--) {
            QFilter filter = new QFilter("id", "in", ids);
            for (DynamicObject row : QueryServiceHelper.query(VERSIONS[i].getEntity(), "id", new QFilter[]{filter})) {
                result.put(row.getLong("id"), VERSIONS[i]);
            }
        }
        return result;
    }

    private static List<QFilter> filters(String dateField, Date from, Date to, List<String> declareStatus, List<String> payStatus) {
        List<QFilter> filters = new ArrayList<>(4);
        if (dateField != null && from != null) {
            filters.add(new QFilter(dateField, ">=", from));
        }
        if (dateField != null && to != null) {
            filters.add(new QFilter(dateField, "<=", to));
        }
        if (declareStatus != null && !declareStatus.isEmpty()) {
            filters.add(new QFilter("declarestatus", "in", declareStatus));
        }
        if (payStatus != null && !payStatus.isEmpty()) {
            filters.add(new QFilter("paystatus", "in", payStatus));
        }
        return filters;
    }

    /** Full objects of both versions matching the filters, 3.0 first. */
    private static List<DynamicObject> load(List<QFilter> filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (ModelVersionEnum version : VERSIONS) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(version.getEntity(), "id", filters.toArray(new QFilter[0]))) {
                ids.add(row.get("id"));
            }
            if (!ids.isEmpty()) {
                result.addAll(Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(),
                        MetadataServiceHelper.getDataEntityType(version.getEntity()))));
            }
        }
        return result;
    }
}
