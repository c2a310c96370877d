// Stand-in for the platform's transactions: a plain in-process handle (the in-memory store has no rollback).
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
