/*
 * A stateless factory with one shared instance, INSTANCE.
 */
package transport;

/** Factory of the transport's executor; there is one. */
public final class ExecutorFactory {
    public static final ExecutorFactory INSTANCE = new ExecutorFactory();
}
