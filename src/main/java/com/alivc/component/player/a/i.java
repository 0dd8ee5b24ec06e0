/*
 * Reflection helpers that load a class by name and then create a dynamic proxy, call a method,
 * create an instance, read a public field or test that the class exists. Each lookup or call runs
 * in a try block that prints the stack trace, logs under the ReflectionUtility tag and returns
 * null, 0 or false instead of throwing. A null result therefore cannot tell a failure from a real
 * null. The method-call and field-read overloads fill a new f or g with the class name, member
 * name and target and hand it to the shared a(f) or a(g) step.
 */
package com.alivc.component.player.a;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

class i {
    /**
     * Proxy.newProxyInstance only accepts interfaces, so the name of an ordinary class fails and
     * returns null. Calls on the proxy go to invocationHandler.
     */
    public static h a(String className, InvocationHandler invocationHandler) {
        h proxyContext = new h();
        try {
            proxyContext.a = Class.forName(className);
            proxyContext.b = Proxy.newProxyInstance(proxyContext.a.getClassLoader(), new Class[]{proxyContext.a}, invocationHandler);
            return proxyContext;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ReflectionUtility", "newProxyContextByClassName failed, fullClassName=" + className);
            return null;
        }
    }

    public static Object a(f callContext) {
        try {
            // getMethod finds only public methods, inherited ones included, by exact parameter
            // types. Pass a null target for a static method.
            return Class.forName(callContext.a).getMethod(callContext.b, callContext.c).invoke(callContext.e, callContext.d);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ReflectionUtility", "invoke failed, call context=" + callContext.toString());
            return null;
        }
    }

    /**
     * Sets no parameter types or arguments, for methods that take none.
     */
    public static Object a(Object target, String className, String methodName) {
        f callContext = new f();
        callContext.a = className;
        callContext.b = methodName;
        callContext.e = target;
        return a(callContext);
    }

    public static Object a(Object target, String className, String methodName, Object parameterType, Object arg) {
        f callContext = new f();
        callContext.a = className;
        callContext.b = methodName;
        // parameterType must be a Class. The cast runs outside any try block, so anything else
        // throws ClassCastException to the caller.
        callContext.c = new Class[]{(Class) parameterType};
        callContext.d = new Object[]{arg};
        callContext.e = target;
        return a(callContext);
    }

    public static Object a(Object target, String className, String methodName, Class<?>[] parameterTypes, Object[] args) {
        f callContext = new f();
        callContext.a = className;
        callContext.b = methodName;
        callContext.c = parameterTypes;
        callContext.d = args;
        callContext.e = target;
        return a(callContext);
    }

    public static Object b(String className) {
        try {
            // Needs an accessible no-argument constructor; otherwise null is returned.
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ReflectionUtility", "newObject: " + className + " failed");
            return null;
        }
    }

    public static Field a(g fieldContext) {
        try {
            // getField resolves public fields only, including inherited ones.
            return Class.forName(fieldContext.a).getField(fieldContext.b);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ReflectionUtility", "getClassField failed, field context=" + fieldContext.toString());
            return null;
        }
    }

    public static Object d(Object target, String className, String fieldName) {
        g fieldContext = new g();
        fieldContext.a = className;
        fieldContext.b = fieldName;
        Field classField = a(fieldContext);
        if (classField != null) {
            try {
                // Primitive fields come back boxed; target may be null for a static field.
                return classField.get(target);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e("ReflectionUtility", "getObjectField failed, e=" + e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Log.e("ReflectionUtility", "getObjectField failed, e=" + e.getMessage());
            }
        }
        return null;
    }

    public static int b(Object target, String className, String fieldName) {
        int value = 0;
        g fieldContext = new g();
        fieldContext.a = className;
        fieldContext.b = fieldName;
        Field classField = a(fieldContext);
        if (classField != null) {
            try {
                // getInt also accepts byte, short and char fields by widening. A long or float
                // field throws IllegalArgumentException, which is caught below, leaving 0.
                value = classField.getInt(target);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e("ReflectionUtility", "getIntField failed, e=" + e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Log.e("ReflectionUtility", "getIntField failed, e=" + e.getMessage());
            }
        }
        return value;
    }

    public static long c(Object target, String className, String fieldName) {
        long value = 0;
        g fieldContext = new g();
        fieldContext.a = className;
        fieldContext.b = fieldName;
        Field classField = a(fieldContext);
        if (classField != null) {
            try {
                // getLong widens int, short, byte and char fields too. On failure the result stays
                // 0, the same as a real zero.
                value = classField.getLong(target);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e("ReflectionUtility", "getLongField failed, e=" + e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Log.e("ReflectionUtility", "getLongField failed, e=" + e.getMessage());
            }
        }
        return value;
    }

    public static boolean a(String className) {
        try {
            // Class.forName also initialises the class, so this check can run its static
            // initialisers.
            Class.forName(className);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("ReflectionUtility", "class[" + className + "] is not available");
            return false;
        }
    }
}
