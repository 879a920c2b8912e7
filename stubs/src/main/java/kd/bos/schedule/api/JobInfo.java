// Stands in for the ERP platform's scheduler job description; also keeps the task's progress feedback.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {

    private String id;
    private String appId;
    private JobType jobType;
    private String taskClassname;
    private long runByUserId;
    private boolean runConcurrently;
    private Object runByLang;
    private Map<String, Object> params;
    private int progress;
    private Map<String, Object> customData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }

    public void setRunByLang(Object runByLang) {
        this.runByLang = runByLang;
    }

    /** The map itself is kept: callers fill it after handing it over. */
    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /** Stand-in only: the last percentage the task reported. */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** Stand-in only: the custom data the task reported last. */
    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }
}
