// Stands in for the ERP platform's wizard control: keeps the current step that is set.
package kd.bos.form.container;

import java.util.Map;

public class Wizard {

    private Map<String, Object> currentStep;

    public void setWizardCurrentStep(Map<String, Object> m) {
        this.currentStep = m;
    }

    public Map<String, Object> getWizardCurrentStep() {
        return currentStep;
    }
}
