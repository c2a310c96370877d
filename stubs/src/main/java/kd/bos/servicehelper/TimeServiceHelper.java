// Stand-in for the platform's time service: the machine clock, or the run file's "now".
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.context.RequestContext;

public class TimeServiceHelper {
    public static Date now() {
        Date fixed = RequestContext.get().getNow();
        return fixed == null ? new Date() : new Date(fixed.getTime());
    }

    public static Date getCurrentSystemTime() {
        return now();
    }
}
