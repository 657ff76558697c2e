/*
 * Looks the method up once, when the class loads. The field is null where Throwable has no
 * addSuppressed, so callers must check it before invoking.
 */
package reflection;

import java.lang.reflect.Method;

/** Throwable.addSuppressed looked up once, for platforms that lack it at compile time. */
public final class ReflectionCache {
    public static final Method addSuppressedMethod = find();

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
