/*
 * Exercises the declaration-main facade against the in-memory store of StoreTestBase. A model-3
 * declaration made by seedDeclare and a model-2 row saved straight into tcvat_nsrxx are read back
 * by id. The same getters then resolve type, method and model version for both, and an update must
 * write the table and publish one event. The second test checks isSpecialLogin, which compares the
 * top tax office of a declaration or caller with the top office above the org's own office.
 */
package kd.taxc.tsate.business.declare.declaremain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

class DeclarationMainFormBusniessTest extends StoreTestBase {

    @Test
    void facadeReadsAndUpdatesDeclarationsOfBothModelVersions() {
        long office = seedTaxOffice(0L);
        long org = seedOrg("org A", office);
        long model3 = seedDeclare(org, office, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31", "declaremethod", "1").getLong("id");
        // The model-2 row keeps its type in type and its method in declaretype; the model-3
        // getters are expected to read both models, giving qysdsjb and 0 for this row.
        long model2 = save("tcvat_nsrxx", "org", org, "type", "qysdsjb", "declaretype", "0", "declarestatus", "declared").getLong("id");

        // Id 1 matches nothing and is left out rather than raising an error. The assertions expect
        // the found rows in the order their ids were given.
        List<DynamicObject> rows = DeclarationMainFormBusniess.queryByIdsNotThrowEx(Arrays.asList(model3, model2, 1L));
        assertEquals(2, rows.size());
        assertEquals("zzsybnsr", DeclarationMainFormBusniess.getDeclareTypeByModel3(rows.get(0)));
        assertEquals("1", DeclarationMainFormBusniess.getDeclareMethodByModel3(rows.get(0)));
        assertEquals("qysdsjb", DeclarationMainFormBusniess.getDeclareTypeByModel3(rows.get(1)));
        assertEquals("0", DeclarationMainFormBusniess.getDeclareMethodByModel3(rows.get(1)));
        Map<Long, ModelVersionEnum> versions = DeclarationMainFormBusniess.queryModelVersionByIds(Arrays.asList(model3, model2));
        assertEquals(ModelVersionEnum.MODEL3, versions.get(model3));
        assertEquals(ModelVersionEnum.MODEL2, versions.get(model2));
        // For an id that matches nothing, the expected result is null, not an exception.
        assertNull(DeclarationMainFormBusniess.queryOnByIdThrowEx(1L));
        assertEquals(org, DeclarationMainFormBusniess.queryDeclareDataById(model2).getLong("org.id"));
        // The second filter is null, so the status list alone selects the row saved as declared.
        assertEquals(model2, DeclarationMainFormBusniess.queryDeclareMainByStatus(Collections.singletonList("declared"), null).get(0).getLong("id"));

        DynamicObject declare = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(model3);
        declare.set("declarestatus", "submitted");
        // The update both writes the row and publishes an event. The payload carries version 3.0,
        // the operation's lower-case code and the updated id as a one-element list.
        DeclarationMainFormBusniess.updateSingleDeclareMainTable(declare, DeclareOperationEnum.DIRECTDECLARE);
        assertEquals("submitted", DB.table("tpo_declare_main_tsc").get(model3).getString("declarestatus"));
        // Each recorded event is a string array whose second element is the JSON payload.
        JSONObject event = JSON.parseObject(EventServiceHelper.getEvents().get(0)[1]);
        assertEquals("3.0", event.getString("version"));
        assertEquals("directdeclare", event.getString("operation"));
        assertEquals(Collections.singletonList(model3), event.getJSONArray("ids").toJavaList(Long.class));
    }

    @Test
    void specialLoginWhenTheDeclarationsTopOfficeIsNotTheOrgs() {
        // The office tree has two roots, top and otherTop, with district and otherDistrict under
        // top. The org sits under district, and the declaration names otherTop.
        long top = seedTaxOffice(0L);
        long district = seedTaxOffice(top);
        long otherDistrict = seedTaxOffice(top);
        long otherTop = seedTaxOffice(0L);
        long org = seedOrg("org A", district);
        long away = seedDeclare(org, otherTop, DeclareTypeEnum.CCXWS, "2024-01-01", "2024-03-31").getLong("id");

        // Both districts share top with the org's district, so neither is special; only a
        // different root returns true.
        assertFalse(DeclarationMainFormBusniess.isSpecialLogin(org, district));
        assertFalse(DeclarationMainFormBusniess.isSpecialLogin(org, otherDistrict));
        assertTrue(DeclarationMainFormBusniess.isSpecialLogin(org, otherTop));
        // The one-argument form takes org and office from the declaration. Id 1 finds no
        // declaration and yields false.
        assertTrue(DeclarationMainFormBusniess.isSpecialLogin(away));
        assertFalse(DeclarationMainFormBusniess.isSpecialLogin(1L));
        // A tax org saved with only a name has no office to compare, and the result is false
        // rather than an error.
        assertFalse(DeclarationMainFormBusniess.isSpecialLogin(save("bastax_taxorg", "name", "no subject").getLong("id"), otherTop));
    }
}
