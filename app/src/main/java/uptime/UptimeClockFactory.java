package uptime;

/** Factory of the clock that counts time since boot. */
public final class UptimeClockFactory {
}
