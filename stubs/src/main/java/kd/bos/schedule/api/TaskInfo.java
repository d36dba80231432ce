// Stand-in for the host platform's class: the state of a dispatched task: status (SCHEDULED, RUNNING,
// COMPLETED, FAILED), progress, description, custom data as JSON and the failure reason.
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private JobInfo jobInfo;
    private volatile String status = "SCHEDULED";
    private volatile int progress;
    private volatile String desc;
    private volatile String data;
    private volatile String failureReason;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status);
    }
}
