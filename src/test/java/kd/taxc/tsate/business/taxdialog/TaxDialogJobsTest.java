/*
 * Exercises the popup workflow of TasteDeclarePopupBusiness and the phrase highlighting of
 * DeclareRecordNotifyText against the store set up by StoreTestBase. The popup tests create one
 * popup row per declaration id and move it through statuses with form data. They read it back
 * through the query helpers and through the events recorded by EventServiceHelper. The text tests
 * compare exact HTML, so the RED prefix must match the markup getNotifyText emits character for
 * character.
 */
package kd.taxc.tsate.business.taxdialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.taxc.tsate.business.StoreTestBase;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.PopupFromDataVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.SelectOptionVo;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

class TaxDialogJobsTest extends StoreTestBase {

    /**
     * Opening tag that getNotifyText puts before a highlighted phrase; every expected string
     * closes it again with "</span>".
     */
    private static final String RED = "<span style=\"color: #e03e2d;\">";

    /**
     * Builds the form data of one user choice: the chosen option is both the selected node and the
     * only option offered, and the number given here comes back later as the row's billno and as
     * the number of buildPopupFromData.
     */
    private static PopupFromDataVo formData(String number, String optionCode, String optionValue) {
        SelectOptionVo option = new SelectOptionVo();
        option.setOptionCode(optionCode);
        option.setOptionValue(optionValue);
        PopupFromDataVo vo = new PopupFromDataVo();
        vo.setNumber(number);
        vo.setProjectName("增值税申报提示");
        vo.setSelectNode(option);
        vo.setSelectOptions(Collections.singletonList(option));
        return vo;
    }

    // B20
    @Test
    void popupAdvancesThroughAllowedStatuses() {
        // Only 1001 gets a popup, so of the two ids asked about, querySbbIdsWithPopup must return
        // 1001 alone.
        TasteDeclarePopupBusiness.initQxyPopupData("1001", "{\"title\":\"提示\"}");
        assertEquals(Collections.singletonList(1001L), TasteDeclarePopupBusiness.querySbbIdsWithPopup(Arrays.asList(1001L, 1002L)));

        // Selecting stores the option code and value; getQxyPopupSelectData below returns the
        // value under the key memoJson, not optionValue.
        TasteDeclarePopupBusiness.updateQxyPopupDataByFormData("1001", PoppupStatusEnum.SELECTED, "zzsybnsr", formData("P-01", "131001", "yes"));

        Map<String, String> selected = TasteDeclarePopupBusiness.getQxyPopupSelectData(1001L);
        assertEquals("131001", selected.get("optionCode"));
        assertEquals("yes", selected.get("memoJson"));
        // The row is looked up by status, so it is found only if the update above moved it to
        // SELECTED; sbbtype holds the id of the declare type, not its code "zzsybnsr".
        DynamicObject row = TasteDeclarePopupBusiness.queryNowPopupDataByStatus("1001", SupplierEnum.QXY, PoppupStatusEnum.SELECTED);
        assertEquals("P-01", row.getString("billno"));
        assertEquals(DeclareTypeEnum.valueOfCode("zzsybnsr").getId(), row.getString("sbbtype"));
        // Exactly one event is expected for the one selection; element [1] of the event is JSON
        // whose newOption object carries the chosen code.
        List<String[]> events = EventServiceHelper.getEvents();
        assertEquals(1, events.size());
        assertEquals("131001", JSON.parseObject(events.get(0)[1]).getJSONObject("newOption").getString("optionCode"));

        // USED comes only from SELECTED, and nothing leads back from USED
        TasteDeclarePopupBusiness.updateQxyPopupDataStatus("1001", PoppupStatusEnum.USED);
        // This SELECTED update comes after USED and must have no effect, which the next assertion
        // checks.
        TasteDeclarePopupBusiness.updateQxyPopupDataStatus("1001", PoppupStatusEnum.SELECTED);
        assertEquals(PoppupStatusEnum.USED, TasteDeclarePopupBusiness.querySbPopupStatus(Collections.singletonList(1001L)).get(1001L));
        // Form data is still rebuilt from the used row, so its number stays P-01.
        assertEquals("P-01", TasteDeclarePopupBusiness.buildPopupFromData("1001", SupplierEnum.QXY).getNumber());

        // a new popup for the declaration replaces the used one as the current one
        TasteDeclarePopupBusiness.initQxyPopupData("1001", "{\"title\":\"再次提示\"}");
        // The status map holds one entry per declaration id, and for 1001 it now reports the new
        // row's INIT rather than USED.
        assertEquals(PoppupStatusEnum.INIT, TasteDeclarePopupBusiness.querySbPopupStatus(Collections.singletonList(1001L)).get(1001L));
    }

    // B20: the change event names the channel whose popup changed
    @Test
    void changeEventNamesThePopupsChannel() {
        TasteDeclarePopupBusiness.initYzfPopupData("2001", "{}");
        TasteDeclarePopupBusiness.updateYzfPopupDataByFormData("2001", PoppupStatusEnum.SELECTED, "zzsybnsr", formData("Y-01", "2", "no"));

        // The YZF popup is read back through the YZF channel, with the number from its own form
        // data.
        assertEquals("Y-01", TasteDeclarePopupBusiness.buildPopupFromData("2001", SupplierEnum.YZF).getNumber());
        // The event JSON carries the channel's code in its supplier field.
        assertEquals(SupplierEnum.YZF.getCode(), JSON.parseObject(EventServiceHelper.getEvents().get(0)[1]).getString("supplier"));
    }

    // B21
    @Test
    void feedbackTextGetsHighlighted() {
        // For QXY the phrase before the first "<br>" is wrapped up to and including its comma, the
        // "<br>" is kept and one more is appended at the end; for YZF the same kind of text only
        // loses its "<br>".
        assertEquals(RED + "申报比对不通过，</span><br>请核对。<br>",
                DeclareRecordNotifyText.getNotifyText(SupplierEnum.QXY, "申报比对不通过，<br>请核对。"));
        assertEquals("申报成功。", DeclareRecordNotifyText.getNotifyText(SupplierEnum.YZF, "申报<br>成功。"));
    }

    // B21: each phrase is highlighted where it stands in the text being built
    @Test
    void feedbackTextWithSeveralPhrases() {
        // One QXY text with three highlighted phrases; each check expects the span to close right
        // before the punctuation that follows the phrase, or at the very end when nothing follows.
        String qxy = DeclareRecordNotifyText.getNotifyText(SupplierEnum.QXY, "申报比对不通过，请核对。账号频繁登录失败！请稍后再试。本次缴款结果返回：扣款失败");
        assertTrue(qxy.contains(RED + "账号频繁登录失败</span>！"), qxy);
        assertTrue(qxy.endsWith(RED + "扣款失败</span>"), qxy);
        // ZWY highlights too, and the amount inside the phrase stays within the span.
        String zwy = DeclareRecordNotifyText.getNotifyText(SupplierEnum.ZWY, "【增值税】；申报表未校验通过，请检查。收入比对不一致差额100元，请核实。");
        assertTrue(zwy.contains(RED + "收入比对不一致差额100元</span>，"), zwy);
        // with no punctuation after the phrase the highlight runs to the end
        String zwyToEnd = DeclareRecordNotifyText.getNotifyText(SupplierEnum.ZWY, "表1未校验通过；表2比对不一致");
        // The span opens at the first phrase and, with no closing punctuation, also takes in the
        // "；" and the second phrase, so the output has a single span.
        assertEquals(RED + "表1未校验通过；表2比对不一致</span>", zwyToEnd);
    }
}
