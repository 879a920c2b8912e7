/*
 * Copies the task parameters into a realtime job for the tsate app and dispatches it to the
 * platform scheduler, running as the current user and language. submitJobs calls submitJob once
 * for each map.
 */
package kd.taxc.tsate.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;

/**
 * 把渠道任务交给平台调度，由渠道任务执行器按参数中的 key 路由执行
 */
public class JobUtils {

    private static final Log LOGGER = LogFactory.getLog(JobUtils.class);

    private static final String APP_ID = "tsate";

    /**
     * 渠道任务执行器
     */
    private static final String TASK_CLASS_NAME = "kd.taxc.tsate.msmessage.task.TsateChannelTask";

    public static void submitJob(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(APP_ID);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(TASK_CLASS_NAME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // Concurrent runs are allowed, so several jobs for this executor may execute at the same
        // time.
        jobInfo.setRunConcurrently(true);
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> jobParams = new HashMap<>(16);
        // The caller's map is copied, so adding jobId never changes it.
        if (params != null) {
            jobParams.putAll(params);
        }
        // Set after the copy, so it overrides any jobId the caller passed and always equals the
        // job's random UUID.
        jobParams.put("jobId", jobInfo.getId());
        jobInfo.setParams(jobParams);
        // The returned task id is used here only in the log line.
        String taskId = JobClient.dispatch(jobInfo);
        LOGGER.info("submit job " + jobParams.get("key") + ", task id " + taskId);
    }

    public static void submitJobs(List<Map<String, Object>> paramsList) {
        // A null list submits nothing; otherwise each map is dispatched as its own job, in list
        // order.
        if (paramsList == null) {
            return;
        }
        for (Map<String, Object> params : paramsList) {
            submitJob(params);
        }
    }
}
