/*
 * Each test builds bare FormView, Wizard and Tab objects or store rows, then asserts what the
 * helpers leave on them. That covers shown forms, wizard step and status, current tab, sent form
 * actions, error notifications and operation results. A further test covers the lock owner read
 * from bos_datalock.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** A23: the hosted-account registration wizard helpers on the platform's form objects. */
class TsateTgzhzcBusinessTest extends StoreTestBase {

    @Test
    void wizardPagesMoveWithTheirContext() {
        FormView parent = new FormView();
        Wizard wizard = new Wizard();
        Tab tab = new Tab();
        // The wizard and tab are registered on the parent view under wizardap and tabap, which is
        // where subPageShowForm and setProcessStatus change them.
        parent.putControl("wizardap", wizard);
        parent.putControl("tabap", tab);
        FormView page = new FormView();
        page.setParentView(parent);
        // configid on the page's own show parameter is expected to reach the form that the page
        // opens.
        page.getFormShowParameter().getCustomParams().put("configid", 7L);

        // The form opens from the page itself in-container, with the given key as its target, and
        // carries the page's custom parameters over.
        TsateTgzhzcBusiness.showForm(page, "tsate_tgzh_dlsj", "dlsj");
        FormShowParameter shown = page.getShownForms().get(0);
        assertEquals("tsate_tgzh_dlsj", shown.getFormId());
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        assertEquals("dlsj", shown.getOpenStyle().getTargetKey());
        assertEquals(7L, shown.getCustomParams().get("configid"));

        // Moves the parent's wizard to step 2 in process and switches its tab to the given key. It
        // then sends the parent view as a form action so the client sees the change.
        TsateTgzhzcBusiness.subPageShowForm(page, "tjtgzh");
        assertEquals(2, wizard.getWizardCurrentStep().get("currentStep"));
        assertEquals("process", wizard.getWizardCurrentStep().get("currentStatus"));
        assertEquals("tjtgzh", tab.getCurrentTab());
        assertSame(parent, page.getSentFormActions().get(0));

        // setProcessStatus takes the parent view directly and writes the step and status exactly
        // as given.
        TsateTgzhzcBusiness.setProcessStatus(parent, 3, "error");
        assertEquals(3, wizard.getWizardCurrentStep().get("currentStep"));
        assertEquals("error", wizard.getWizardCurrentStep().get("currentStatus"));
    }

    @Test
    void phoneNumberAndChannelChecks() {
        // An optional +86- prefix is accepted before eleven digits. Embedded spaces, ten digits
        // and an empty string are rejected.
        assertTrue(TsateTgzhzcBusiness.validatePhoneNumber("+86-13800000000"));
        assertTrue(TsateTgzhzcBusiness.validatePhoneNumber("13800000000"));
        assertFalse(TsateTgzhzcBusiness.validatePhoneNumber("138 0000 0000"));
        assertFalse(TsateTgzhzcBusiness.validatePhoneNumber("1380000000"));
        assertFalse(TsateTgzhzcBusiness.validatePhoneNumber(""));
        // Normalising strips the +86- prefix and passes null through as null.
        assertEquals("13800000000", TsateTgzhzcBusiness.resetPhoneNumber("+86-13800000000"));
        assertNull(TsateTgzhzcBusiness.resetPhoneNumber(null));

        // A supported channel succeeds. An unsupported one gives code channel_error and a message
        // that names the channel by its display text.
        assertTrue(TsateTgzhzcBusiness.validateRedistTgzhChannel("qxy", "企享云").isSuccess());
        TaxResult yzf = TsateTgzhzcBusiness.validateRedistTgzhChannel("yzf", "云帐房");
        assertFalse(yzf.isSuccess());
        assertEquals("channel_error", yzf.getCode());
        assertTrue(yzf.getMessage().startsWith("‘云帐房’还未支持绑定托管账号"));
    }

    @Test
    void operationErrorsShowAsNotificationOrModalResult() {
        FormView view = new FormView();
        // A null result and a result without error entries add nothing to the view, which is why
        // only one notification is expected below.
        TsateTgzhzcBusiness.setMessage(view, null);
        TsateTgzhzcBusiness.setMessage(view, new OperationResult());
        OperationResult one = new OperationResult();
        one.getAllErrorOrValidateInfo().add(new OperateInfo("账号错误"));
        // A single error becomes an error notification, and no operation result is shown.
        TsateTgzhzcBusiness.setMessage(view, one);
        assertEquals(Arrays.asList("账号错误"), view.getErrorNotifications());
        assertTrue(view.getOperationResults().isEmpty());

        OperationResult two = new OperationResult();
        two.getAllErrorOrValidateInfo().add(new OperateInfo("a"));
        two.getAllErrorOrValidateInfo().add(new OperateInfo("b"));
        // Two or more errors become one failed OperationResult, shown modally, whose message has
        // each text followed by the platform line separator.
        TsateTgzhzcBusiness.setMessage(view, two);
        OperationResult shown = view.getOperationResults().get(0);
        assertFalse(shown.isSuccess());
        String sep = System.getProperty("line.separator");
        assertEquals("a" + sep + "b" + sep, shown.getMessage());
        assertEquals(ShowType.Modal, view.getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void mutexMapKeepsFirstLockUserPerObject() {
        // Two users lock object 11, and the map keeps alice, whose lock row was saved first.
        // Object 13 is locked but not asked for, and 99 has no lock row.
        long alice = save("bos_user", "name", "alice").getLong("id");
        long bob = save("bos_user", "name", "bob").getLong("id");
        save("bos_datalock", "objectid", "11", "user", alice);
        save("bos_datalock", "objectid", "11", "user", bob);
        save("bos_datalock", "objectid", "12", "user", bob);
        save("bos_datalock", "objectid", "13", "user", alice);

        // Object ids are passed as strings but come back as Long keys mapped to the lock holder's
        // user name.
        Map<Long, String> locks = TsateTgzhzcBusiness.getMutexMap(new HashSet<>(Arrays.asList("11", "12", "99")));

        assertEquals(2, locks.size());
        assertEquals("alice", locks.get(11L));
        assertEquals("bob", locks.get(12L));
    }
}
