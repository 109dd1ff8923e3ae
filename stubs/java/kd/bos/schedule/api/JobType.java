// Stand-in for the host platform's scheduler JobType.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
