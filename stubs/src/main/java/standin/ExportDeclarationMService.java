// Stand-in for the remote export customs-declaration service: saves each declaration map (goods
// rows under "entryentity") as a tdm_export_declaration bill, replacing the bill of the same
// declaration number and org, and answers one {success, billNo, msg} per map.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ExportDeclarationMService {

    private static final String ENTITY = "tdm_export_declaration";

    public List<Map<String, Object>> saveByIsc(List<Map<String, Object>> bgds) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> bgd : bgds) {
            Object number = bgd.get("declarationno");
            Map<String, Object> result = new HashMap<>(4);
            result.put("billNo", number == null ? null : String.valueOf(number));
            if (number == null || String.valueOf(number).isEmpty() || bgd.get("org") == null) {
                result.put("success", false);
                result.put("msg", ResManager.loadKDString("报关单号或组织为空。", "ExportDeclarationMService_0", "taxc-tdm"));
            } else {
                try {
                    save(bgd, number);
                    result.put("success", true);
                    result.put("msg", "success");
                } catch (RuntimeException e) {
                    result.put("success", false);
                    result.put("msg", e.getMessage());
                }
            }
            results.add(result);
        }
        return results;
    }

    @SuppressWarnings("unchecked")
    private static void save(Map<String, Object> bgd, Object number) {
        QFilter filter = new QFilter("declarationno", "=", number).and("org", "=", bgd.get("org"));
        DynamicObject existing = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{filter});
        DynamicObject bill = existing == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY)
                : BusinessDataServiceHelper.loadSingle(existing.get("id"), ENTITY);
        DynamicObjectCollection goods = bill.getDynamicObjectCollection("entryentity");
        goods.clear();
        for (Map.Entry<String, Object> field : bgd.entrySet()) {
            if ("entryentity".equals(field.getKey())) {
                List<Map<String, Object>> rows = (List<Map<String, Object>>) field.getValue();
                for (Map<String, Object> row : rows == null ? new ArrayList<Map<String, Object>>() : rows) {
                    DynamicObject goodsRow = goods.addNew();
                    row.forEach(goodsRow::set);
                }
            } else if (!"id".equals(field.getKey())) {
                bill.set(field.getKey(), field.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
