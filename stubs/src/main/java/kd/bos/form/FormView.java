// Stands in for the ERP platform's form view (stand-in only class): a screenless view that keeps
// what is shown on it, its controls by key and its parent view.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Nothing reaches a client here: each show or send call only appends its argument to a list that a
 * getter returns, and showLoading drops its delay, whereas the platform's view pushes these to the
 * browser.
 */
public class FormView implements IFormView {

    private FormShowParameter formShowParameter = new FormShowParameter();
    private IFormView parentView;
    private final Map<String, Object> controls = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<LocaleString> loadingMessages = new ArrayList<>();
    private final List<IFormView> sentFormActions = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<OperationResult> operationResults = new ArrayList<>();

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public void showForm(FormShowParameter p) {
        shownForms.add(p);
    }

    public void showLoading(LocaleString msg, int delay) {
        loadingMessages.add(msg);
    }

    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** The control put under key, or null. */
    public Object getControl(String key) {
        return controls.get(key);
    }

    public void putControl(String key, Object control) {
        controls.put(key, control);
    }

    public void sendFormAction(IFormView v) {
        sentFormActions.add(v);
    }

    public void showErrorNotification(String msg) {
        errorNotifications.add(msg);
    }

    public void showOperationResult(OperationResult r) {
        operationResults.add(r);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<LocaleString> getLoadingMessages() {
        return loadingMessages;
    }

    public List<IFormView> getSentFormActions() {
        return sentFormActions;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<OperationResult> getOperationResults() {
        return operationResults;
    }
}
