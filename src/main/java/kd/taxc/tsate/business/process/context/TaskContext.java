/*
 * Records a failure flag and a message for a task, shared by every context class that extends it.
 * The two fields are set independently, so a message may exist while the flag is false.
 */
package kd.taxc.tsate.business.process.context;

/**
 * 任务或子任务上下文
 */
public class TaskContext {

    // 任务是否失败
    private boolean taskFail = false;

    // 错误消息
    private String taskMsg;

    public TaskContext() {
    }

    public boolean isTaskFail() {
        return taskFail;
    }

    public void setTaskFail(boolean taskFail) {
        this.taskFail = taskFail;
    }

    public void setTaskMsg(String taskMsg) {
        this.taskMsg = taskMsg;
    }

    public String getTaskMsg() {
        return taskMsg;
    }

}
