/*
 * Wraps the exception as its cause and also keeps it in originalCause, so it stays reachable as a
 * plain field.
 */
package jobs;

/** A failure of the dispatcher itself, carrying the exception it met. */
public final class DispatchFailure extends RuntimeException {
    public final Throwable originalCause;

    public DispatchFailure(Throwable originalCause) {
        super(originalCause);
        this.originalCause = originalCause;
    }
}
