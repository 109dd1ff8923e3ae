// Stand-in for the host platform's DB: ids from a named sequence, here the store's id counter.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {
    public static long genLongId(String sequence) {
        return Store.get().nextId();
    }
}
