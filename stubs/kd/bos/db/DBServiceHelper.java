/* Platform stand-in: ids from the database id generator (the in-memory store's sequence). */
package kd.bos.db;

import kd.bos.host.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.newId();
    }
}
