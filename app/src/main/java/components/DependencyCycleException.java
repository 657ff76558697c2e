/*
 * Unchecked, so the graph check can throw it through callers that declare no exceptions; the
 * thrower builds the message.
 */
package components;

/** Thrown by the graph check when components depend on each other in a loop. */
public final class DependencyCycleException extends RuntimeException {
    public DependencyCycleException(String message) {
        super(message);
    }
}
