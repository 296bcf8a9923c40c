/* Platform stand-in: the finance thread service; the task runs at once, in the caller's thread. */
package kd.bos.ext.fi.thread;

public class ThreadService {
    public static void execute(Runnable task, TaskType type) {
        task.run();
    }
}
