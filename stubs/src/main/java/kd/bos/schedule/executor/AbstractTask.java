// Stands in for the ERP platform's scheduled task base class; feedback goes onto the running JobInfo.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobInfo;

public abstract class AbstractTask {

    /** Set by JobClient before execute. */
    JobInfo jobInfo;

    public abstract void execute(RequestContext ctx, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int p, String desc, Map<String, Object> data) {
        if (jobInfo != null) {
            jobInfo.setProgress(p);
        }
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        if (jobInfo != null) {
            jobInfo.setCustomData(data == null ? null : new HashMap<>(data));
        }
    }
}
