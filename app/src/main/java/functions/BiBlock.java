/*
 * The only function type that TypeChecks accepts, and only when arity 2 is requested.
 */
package functions;

/** A block of two arguments. */
public interface BiBlock {
    Object invoke(Object first, Object second);
}
