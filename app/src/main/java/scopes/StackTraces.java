/*
 * Appends the frame's element as the last entry of the exception's own trace. The exception is
 * changed in place and then returned.
 */
package scopes;

import frames.StackFrame;

/** Adds the suspended caller's frame to an exception's stack trace. */
public final class StackTraces {
    public static Throwable recover(Throwable cause, StackFrame frame) {
        StackTraceElement element = frame.getStackTraceElement();
        if (element == null) return cause;
        StackTraceElement[] trace = cause.getStackTrace();
        // Example: a three-element trace becomes four, with the frame's element at index 3; a null
        // element leaves the trace untouched.
        StackTraceElement[] recovered = new StackTraceElement[trace.length + 1];
        System.arraycopy(trace, 0, recovered, 0, trace.length);
        recovered[trace.length] = element;
        cause.setStackTrace(recovered);
        return cause;
    }
}
