package jobs;

/** A failure of the dispatcher itself, carrying the exception it met. */
public final class DispatchFailure extends Exception {
    public final Throwable originalCause;

    public DispatchFailure(Throwable originalCause) {
        super(originalCause);
        this.originalCause = originalCause;
    }
}
