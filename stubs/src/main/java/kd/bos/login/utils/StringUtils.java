// Stand-in for the platform's text helpers (login package).
package kd.bos.login.utils;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
