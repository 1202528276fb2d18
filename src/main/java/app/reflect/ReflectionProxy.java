/*
 * Forwards interface calls across class loaders. wrapHandler wraps a target in a
 * DelegatingHandler, and newProxy builds a proxy of the interface from this class's loader around
 * that handler. On each call, the method is resolved again, through resolveMethod, on the
 * same-named interface in the target's loader, and then invoked on the target. unwrapHandler
 * recovers the target, and small helpers check the build type.
 */
package app.reflect;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * Creates proxies for interfaces that forward each call to a target object, looking the called
 * method up again through the target's class loader.
 */
public class ReflectionProxy {

    public static boolean isDebugBuild() {
        String type = Build.TYPE;
        return "eng".equals(type) || "userdebug".equals(type);
    }

    /**
     * Matches value directly, and on eng and userdebug builds also value plus ":dev"; for example,
     * "x" matches a set holding only "x:dev" on those builds.
     */
    public static boolean containsOrDevVariant(Collection<String> values, String value) {
        return values.contains(value) || (isDebugBuild() && values.contains(value + ":dev"));
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    @Nullable
    public static InvocationHandler wrapHandler(@Nullable Object target) {
        return target == null ? null : new DelegatingHandler(target);
    }

    @Nullable
    public static <T> T newProxy(@NonNull Class<T> clazz, @Nullable InvocationHandler handler) {
        return handler == null ? null :
                clazz.cast(java.lang.reflect.Proxy.newProxyInstance(
                        ReflectionProxy.class.getClassLoader(),
                        new Class[]{clazz},
                        handler));
    }


    /**
     * The parameter types come from the proxy's loader, so the lookup succeeds only when they are
     * the same classes in the delegate's interface. getDeclaredMethod also skips methods inherited
     * from superinterfaces.
     */
    public static Method resolveMethod(Method proxyMethod, ClassLoader delegateLoader)
            throws ClassNotFoundException, NoSuchMethodException {

        Class<?> delegateInterface = Class.forName(proxyMethod.getDeclaringClass().getName(), true, delegateLoader);

        // Look up the method with the same name and parameter types in the delegate's class.
        Class<?>[] proxyParams = proxyMethod.getParameterTypes();

        return delegateInterface.getDeclaredMethod(proxyMethod.getName(), proxyParams);
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    @Nullable
    public static Object unwrapHandler(@Nullable InvocationHandler handler) {
        // Only handlers from wrapHandler can be passed; any other handler type fails the cast.
        return (handler == null) ? null : ((DelegatingHandler) handler).getTarget();
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public static class DelegatingHandler implements InvocationHandler {

        public final Object target;

        public DelegatingHandler(@NonNull Object target) {
            this.target = target;
        }

        @NonNull
        public Object getTarget() {
            return target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The method is resolved again on every call against the target's own loader, with no
            // caching.
            final ClassLoader delegateLoader = target.getClass().getClassLoader();

            try {
                // Retarget method to our delegate loader
                Method targetMethod = resolveMethod(method, delegateLoader);
                return targetMethod.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Unwrap the target exception and rethrow it directly
                throw e.getTargetException();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }

}
