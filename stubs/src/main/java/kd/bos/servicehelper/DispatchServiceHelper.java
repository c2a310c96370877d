// Stand-in for the platform's cross-application service call: the service named is the stand-in class
// kd.bos.host.outside.<service name>, and its static method of that name and argument count is called.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            for (Method m : Class.forName("kd.bos.host.outside." + serviceName).getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(null, params);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new KDBizException("no service " + cloudId + "/" + appId + "/" + serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
        }
        throw new KDBizException("no method " + serviceName + "." + methodName);
    }
}
