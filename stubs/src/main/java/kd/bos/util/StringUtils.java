// Stand-in for the platform's text helpers (util package).
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
