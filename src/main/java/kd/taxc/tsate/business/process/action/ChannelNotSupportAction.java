/*
 * Step that switches off channel support, so action returns null without running any hook.
 */
package kd.taxc.tsate.business.process.action;

/**
 * ClassName: ChannelNotSupportAction
 *
 */
public class ChannelNotSupportAction extends Action {

    public ChannelNotSupportAction() {
        this.setChannelSupport(false);
    }

    @Override
    protected Object doAction() {
        return null;
    }
}
