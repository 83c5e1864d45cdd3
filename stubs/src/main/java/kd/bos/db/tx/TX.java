/* Stand-in of the host platform's transactions over the in-memory store. */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the running transaction, or starts one. */
    public static TXHandle required() {
        TXHandle top = STACK.get().peek();
        return push(new TXHandle(top == null ? null : top.owner(), false));
    }

    /** Starts a transaction of its own: rolling it back restores the store as it was at its start. */
    public static TXHandle requiresNew() {
        return push(new TXHandle(null, false));
    }

    /** Runs outside any transaction: nothing done inside is rolled back. */
    public static TXHandle notSupported() {
        return push(new TXHandle(null, true));
    }

    private static TXHandle push(TXHandle handle) {
        STACK.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }
}
