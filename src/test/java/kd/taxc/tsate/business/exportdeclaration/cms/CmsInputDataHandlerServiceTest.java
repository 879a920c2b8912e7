/*
 * Feeds raw CMS results to CmsInputDataHandlerService; each result is a map holding either a
 * DecData map or a Message. The returned TaxResult carries the count of saved declarations as data
 * and is unsuccessful when any entry fails. Its message lists failures as billNo:msg without
 * repeats. The second test replaces the ExportDeclarationMService registered with
 * DispatchServiceHelper to control what saveByIsc returns, then registers a plain one again so
 * later tests get the default.
 */
package kd.taxc.tsate.business.exportdeclaration.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;
import standin.ExportDeclarationMService;

/** B3: CMS export declarations converted through the template and saved, with partial failures reported. */
class CmsInputDataHandlerServiceTest extends StoreTestBase {

    /**
     * Wraps a declaration number under DecData.declarationno, the shape that handle reads.
     */
    private static Map<String, Object> dec(String number) {
        return Collections.singletonMap("DecData", Collections.singletonMap("declarationno", number));
    }

    @Test
    void savedCountAndEachFailureMessageOnce() {
        ExportDeclarationTaskVo vo = new ExportDeclarationTaskVo();
        vo.setOrgId(77L);
        vo.setSupplier(SupplierEnum.XN);
        vo.setExecuteType(ExecuteTypeEnums.CKBGDXZ);
        // Of four entries only the first has a number. The Message entry and the two empty numbers
        // are not saved, so data is 1. The expected message holds the empty-number failure once,
        // with nothing before its colon, and no text from the Message entry.
        List<Map<String, Object>> raw = Arrays.asList(dec("530120240000001"), Collections.singletonMap("Message", "not found"),
                dec(""), dec(""));

        TaxResult result = new CmsInputDataHandlerService().handle(raw, vo);

        assertFalse(result.isSuccess());
        assertEquals(1, result.getData());
        assertEquals(":报关单号或组织为空。", result.getMessage());
        assertEquals(1, DB.table("tdm_export_declaration").size());
        // The one stored declaration takes its org from the task's org id, 77.
        assertEquals(77L, DB.table("tdm_export_declaration").values().iterator().next().getLong("org"));
    }

    @Test
    void failureSharingTheMessageOfASavedEntryIsReported() {
        // register swaps the service for every caller, which is why the finally block must put a
        // default instance back even when an assertion fails.
        DispatchServiceHelper.register("ExportDeclarationMService", new ExportDeclarationMService() {
            public List<Map<String, Object>> saveByIsc(List<Map<String, Object>> bgds) {
                Map<String, Object> saved = new HashMap<>();
                saved.put("success", true);
                saved.put("billNo", "B1");
                saved.put("msg", "done");
                Map<String, Object> failed = new HashMap<>(saved);
                failed.put("success", false);
                failed.put("billNo", "B2");
                // Both results share msg "done", but only B2 failed. The expected message is
                // B2:done alone, so a failure is still reported when a saved entry has the same
                // text.
                return Arrays.asList(saved, failed);
            }
        });
        try {
            // saveData is called directly with one empty map and an empty task, skipping the
            // conversion in handle.
            TaxResult result = new CmsInputDataHandlerService().saveData(Arrays.asList(new HashMap<>()), new ExportDeclarationTaskVo());

            assertFalse(result.isSuccess());
            assertEquals("B2:done", result.getMessage());
        } finally {
            DispatchServiceHelper.register("ExportDeclarationMService", new ExportDeclarationMService());
        }
    }
}
