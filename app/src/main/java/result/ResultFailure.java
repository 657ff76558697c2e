/*
 * Holds the exception a call failed with as a final field, with no other state.
 */
package result;

/** A result that holds the exception a call failed with. */
public final class ResultFailure {
    public final Throwable exception;

    public ResultFailure(Throwable exception) {
        this.exception = exception;
    }
}
