/* Platform stand-in: the task pools of the finance thread service. */
package kd.bos.ext.fi.thread;

public enum TaskType {
    ER_TRIP_TASK
}
