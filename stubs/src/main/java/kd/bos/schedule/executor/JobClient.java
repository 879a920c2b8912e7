// Stands in for the ERP platform's scheduler: records each job and runs its task at once when the
// task class is on the class path (tasks run elsewhere are only recorded).
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;

public class JobClient {

    private static final List<JobInfo> JOBS = new CopyOnWriteArrayList<>();

    public static String dispatch(JobInfo info) {
        if (info.getId() == null) {
            info.setId(UUID.randomUUID().toString());
        }
        JOBS.add(info);
        Class<?> taskClass;
        try {
            taskClass = Class.forName(info.getTaskClassname());
        } catch (ClassNotFoundException | RuntimeException e) {
            return info.getId();
        }
        if (!AbstractTask.class.isAssignableFrom(taskClass)) {
            return info.getId();
        }
        AbstractTask task;
        try {
            task = (AbstractTask) taskClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task " + info.getTaskClassname(), e);
        }
        task.jobInfo = info;
        if (info.getParams() == null) {
            info.setParams(new HashMap<>());
        }
        // The task runs in the calling thread before dispatch returns, so anything execute throws
        // reaches the caller, unlike the platform's scheduler, which runs jobs apart from the
        // caller.
        task.execute(RequestContext.get(), info.getParams());
        return info.getId();
    }

    /** Stand-in only: the jobs dispatched so far, in order. */
    public static List<JobInfo> getJobs() {
        return new ArrayList<>(JOBS);
    }

    /** Stand-in only: forgets the recorded jobs. */
    public static void clear() {
        JOBS.clear();
    }
}
