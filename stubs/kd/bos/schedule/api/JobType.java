// Stand-in for the Kingdee Cosmic platform: the kinds of scheduler jobs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
