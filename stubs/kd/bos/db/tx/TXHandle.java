/* Platform stand-in: a handle on the transaction that TX.required() joined or began. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean closed;

    TXHandle() {
    }

    /** The transaction is undone when its outermost handle closes. */
    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end();
        }
    }
}
