/*
 * Stand-in of the host platform's service dispatcher. A service the project registered by name is
 * created and its method called with the arguments; any other service is only logged and answers
 * null.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.stub.HostLog;
import kd.bos.stub.Registration;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        int count = args == null ? 0 : args.length;
        HostLog.add("service " + cloudId + "." + appId + "." + serviceName + "." + methodName + " args " + count);
        String className = Registration.service(serviceName);
        if (className == null) {
            return null;
        }
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                    return method.invoke(type.getConstructor().newInstance(), args);
                }
            }
            throw new IllegalStateException("no method " + methodName + " with " + count + " arguments in " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + className + "." + methodName, e);
        }
    }
}
