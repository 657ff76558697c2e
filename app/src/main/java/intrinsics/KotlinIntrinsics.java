/*
 * Throws NullPointerException naming the parameter or expression that was null, and compares two
 * values null-safely.
 */
package intrinsics;

/** Null checks and equality used by the runtime helpers. */
public final class KotlinIntrinsics {
    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static boolean areEqual(Object first, Object second) {
        // Example: areEqual(null, null) is true and areEqual(null, "a") is false; otherwise the
        // first value's equals decides.
        return first == null ? second == null : first.equals(second);
    }
}
