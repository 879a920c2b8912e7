/*
 * Checks AbstractBaseBusiness's field-copying and field-to-map helpers against a saved declare
 * configuration, including the exception raised for a null field list.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AbstractBaseBusinessTest extends StoreTestBase {

    // A40
    @Test
    void copiesNamedFields() {
        DynamicObject source = save("tsate_declare_config", "org", 7008L, "taxmanname", "张三", "telephone", "13800000000");
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("tsate_declare_config_all");
        // Field names arrive as one string split by a regex, hence the escaped pipe; telephone is
        // left out to show that only the named fields are copied.
        AbstractBaseBusiness.copyFieldsByString(source, target, "org|taxmanname", "\\|");
        assertEquals(7008L, target.getLong("org"));
        assertEquals("张三", target.getString("taxmanname"));
        assertNull(target.get("telephone"));

        Map<String, Object> map = AbstractBaseBusiness.getDynObjMap(source, "telephone", "org");
        assertEquals("13800000000", map.get("telephone"));
        // Only the requested fields appear in the map, hence the size of 2.
        assertEquals(2, map.size());

        KDBizException e = assertThrows(KDBizException.class, () -> AbstractBaseBusiness.copyFieldsByList(source, target, null));
        assertEquals("复制参数失败，请检查格式和字段是否符合要求。", e.getMessage());
    }
}
