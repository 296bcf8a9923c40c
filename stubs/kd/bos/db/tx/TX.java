/*
 * Platform stand-in: database transactions over the in-memory store. required() joins the
 * transaction in progress or begins one; when any handle of it is marked for rollback, closing
 * the outermost handle puts the store back as it was when the transaction began.
 */
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.host.Store;

public final class TX {
    private static int depth;
    private static Map<String, Map<Object, kd.bos.dataentity.entity.DynamicObject>> before;
    private static boolean rollback;

    private TX() {
    }

    public static synchronized TXHandle required() {
        if (depth++ == 0) {
            before = Store.snapshot();
            rollback = false;
        }
        return new TXHandle();
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void end() {
        if (--depth == 0) {
            if (rollback) {
                Store.restore(before);
            }
            before = null;
        }
    }
}
