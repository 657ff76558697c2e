package tasks;

/** The continuation a scoped task resumes. */
public interface TaskContinuation {
}
