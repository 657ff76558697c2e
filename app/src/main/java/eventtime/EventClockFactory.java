package eventtime;

/** Factory of the wall clock that stamps events. */
public final class EventClockFactory {
}
