/*
 * Lets a suspended continuation report its call site; StackTraces appends that element, or nothing
 * when it is null.
 */
package frames;

/** A continuation that knows where in the code it stands. */
public interface StackFrame {
    StackTraceElement getStackTraceElement();
}
