// Stand-in for the platform's resource manager: the text in the code is the text of the one language here; given
// arguments fill its {0}, {1}... places.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : java.text.MessageFormat.format(text, args);
    }
}
