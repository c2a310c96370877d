// Stand-in for the parameters of a compensation service call.
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;

public class CommonParam extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
