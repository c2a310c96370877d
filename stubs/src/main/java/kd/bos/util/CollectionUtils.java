// Stand-in for the platform's collection helpers (util package).
package kd.bos.util;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
