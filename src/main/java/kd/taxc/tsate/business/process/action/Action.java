/*
 * Base for one step of a task. action runs beforeAction, doAction and afterAction in that order,
 * with each hook gated by its own flag, and returns doAction's result. Subclasses override the
 * hooks, and the flags and property map belong to each instance.
 */
package kd.taxc.tsate.business.process.action;

import java.util.HashMap;
import java.util.Map;

public abstract class Action {

    /**
     * Free-form values for this step keyed by name, read and written through getActionProp and
     * setActionProp.
     */
    Map<String,Object> actionProps = new HashMap<>(8);

    public Object action() {

        // A step marked unsupported skips all three hooks and returns null.
        if(!channelSupport){
            return null;
        }

        if (isSupportBefore()) {
            beforeAction();
        }
        // If doAction throws, afterAction is skipped and the exception leaves action.
        Object o = doAction();
        if (isSupportAfter()) {
            afterAction();
        }
        return o;
    }

    protected void beforeAction(){
        //Default:pass
    }

    protected void afterAction(){
        //Default:pass
    }

    protected abstract Object doAction();


    public Object  getActionProp(String k){
        return actionProps.get(k);
    }
    public void setActionProp(String k,Object v){
        actionProps.put(k,v);
    }

    private boolean channelSupport = true;
    public boolean isChannelSupport() {
        return channelSupport;
    }
    public void setChannelSupport(boolean channelSupport) {
        this.channelSupport = channelSupport;
    }

    private boolean supportBefore = true;
    private boolean supportAfter = true;

    public boolean isSupportBefore() {
        return supportBefore;
    }

    public void setSupportBefore(boolean supportBefore) {
        this.supportBefore = supportBefore;
    }

    public boolean isSupportAfter() {
        return supportAfter;
    }

    public void setSupportAfter(boolean supportAfter) {
        this.supportAfter = supportAfter;
    }

}
