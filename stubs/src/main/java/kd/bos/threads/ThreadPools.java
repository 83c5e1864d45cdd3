/*
 * Stand-in of the host platform's thread pools. Work is run at once in the calling
 * thread, so a run is repeatable; as with a pooled task, a failure is logged and does
 * not reach the submitter.
 */
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log logger = LogFactory.getLog(ThreadPools.class);

    public static void executeOnce(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            logger.error("task " + name + " failed", e);
        }
    }
}
