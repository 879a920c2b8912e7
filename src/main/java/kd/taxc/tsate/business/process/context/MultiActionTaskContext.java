/*
 * Models a sequence of named steps. Each ActionStep is stored in the inherited custom properties
 * under its own name, and currentActionStep points at the step in progress. Selecting a step by
 * name reuses the stored step or creates and registers a new one. Step properties written earlier
 * are therefore still there when the same step is selected again.
 */
package kd.taxc.tsate.business.process.context;

import java.util.HashMap;
import java.util.Map;

/**
 * 序列子任务 上下文
 *
 * 说白了就是顺执行的子流程，或者串联的多个子流程
 *
 */
public class MultiActionTaskContext extends ExtPropSupportTaskContext {

    /**
     * 是否序列子流程任务
     */
    private boolean multiStep = false;

    /**
     * 当前序列子流程任务 步骤
     */
    private ActionStep currentActionStep;

    public MultiActionTaskContext() {
    }

    public boolean isMultiStep() {
        return multiStep;
    }

    public void setMultiStep(boolean multiStep) {
        this.multiStep = multiStep;
    }

    public void setCurrentActionStep(ActionStep currentActionStep) {
        this.currentActionStep = currentActionStep;
    }

    /**
     * Adds a step only when the lookup misses. For example, calling this with "login" twice
     * returns the same ActionStep object on the second call, with its props intact.
     */
    public void setCurrentActionStep(String stepName) {
        this.currentActionStep = getActionStep(stepName);
        if (this.currentActionStep == null) {
            this.currentActionStep = addActionStep(stepName);
        }

    }

    public ActionStep getCurrentActionStep() {
        return currentActionStep;
    }

    public ActionStep getActionStep(String stepName) {
        // Steps share the custom-property map with other values. If a non-step value was stored
        // under the same key, this cast throws ClassCastException.
        return (ActionStep) this.getCustomExtProp(stepName);
    }

    public ActionStep addActionStep(String stepName) {
        ActionStep step = new ActionStep();
        step.setStepName(stepName);
        this.addCustomExtProp(stepName, step);
        return step;
    }

    public static class ActionStep {

        private String stepName;

        private final Map<String, Object> stepProps = new HashMap<>(8);

        public String getStepName() {
            return stepName;
        }

        public void setStepName(String stepName) {
            this.stepName = stepName;
        }

        public Map<String, Object> getStepProps() {
            return stepProps;
        }

        public void setStepProps(Map<String, Object> stepProps) {
            this.stepProps.putAll(stepProps);
        }

        public void addStepProp(String k, Object v) {
            this.stepProps.put(k, v);
        }

        public Object getStepProp(String k) {
            return this.stepProps.get(k);
        }

    }
}
