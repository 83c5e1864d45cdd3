/* Stand-in of the host platform's transaction handle: a rolled-back outer one restores the store. */
package kd.bos.db.tx;

import kd.bos.stub.MemStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot;
    /** The handle that owns the snapshot (itself for an outer or new transaction); null: none. */
    private final TXHandle owner;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle joined, boolean none) {
        if (none) {
            this.owner = null;
            this.snapshot = null;
        } else if (joined != null) {
            this.owner = joined;
            this.snapshot = null;
        } else {
            this.owner = this;
            this.snapshot = MemStore.snapshot();
        }
    }

    TXHandle owner() {
        return owner;
    }

    /** Stand-in plumbing: the store as this handle's own transaction found it; null for a joined or no transaction. */
    public Object stubSnapshot() {
        return snapshot;
    }

    public void markRollback() {
        if (owner != null) {
            owner.rollback = true;
        }
    }

    public boolean isRollback() {
        return owner != null && owner.rollback;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (owner == this && rollback) {
            MemStore.restore(snapshot);
        }
    }
}
