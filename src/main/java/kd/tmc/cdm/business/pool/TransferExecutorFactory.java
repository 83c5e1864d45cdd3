/*
 * Hands out a new transfer executor for each run, so error messages of one run stay apart from
 * another's.
 */
package kd.tmc.cdm.business.pool;

import kd.tmc.cdm.business.pool.executor.TransferExecutor;

public class TransferExecutorFactory {

    private TransferExecutorFactory() {
    }

    public static ITransferExecutor createTransferExecutor() {
        return new TransferExecutor();
    }
}
