/*
 * Stand-in of the host platform's scheduled task: the scheduler (here the runner) calls
 * execute with the context and the task parameters. Each task instance is one scheduled
 * run and gets an id of its own from the stand-in store's id sequence.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.stub.MemStore;

public abstract class AbstractTask {

    protected String taskId = String.valueOf(MemStore.newId());

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
