// Stand-in for the platform's lock information: the key and who holds it.
package kd.bos.dlock;

public class DLockInfo {
    private final String key;
    private final long owner;

    public DLockInfo(String key, long owner) {
        this.key = key;
        this.owner = owner;
    }

    public String getKey() {
        return key;
    }

    public long getOwner() {
        return owner;
    }
}
