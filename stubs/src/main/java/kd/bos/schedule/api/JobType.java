// Stands in for the ERP platform's scheduler job types.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
