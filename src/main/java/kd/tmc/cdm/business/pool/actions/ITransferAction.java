/*
 * One step of the transfer of an allocation entry: it is given the shared context, checks whether
 * it may run, runs, and reports its error messages.
 */
package kd.tmc.cdm.business.pool.actions;

import java.util.List;

public interface ITransferAction {

    void setContext(TransferActionContext context);

    boolean validate();

    boolean execute();

    List<String> getErrMsgList();
}
