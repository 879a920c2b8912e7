// Stands in for the ERP platform's form view interface.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Only a few of the platform interface's methods are declared here; the real IFormView has many
 * more, such as getModel.
 */
public interface IFormView {

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter p);

    void showLoading(LocaleString msg, int delay);

    IFormView getParentView();

    Object getControl(String key);

    void sendFormAction(IFormView v);

    void showErrorNotification(String msg);

    void showOperationResult(OperationResult r);
}
