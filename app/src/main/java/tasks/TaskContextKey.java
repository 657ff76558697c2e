package tasks;

/** Key of a context element. */
public interface TaskContextKey {
}
