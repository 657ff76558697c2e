/*
 * Static holder that creates one event-clock factory and one uptime-clock factory at class load,
 * shared by every reader of these constants.
 */
package clock;

import eventtime.EventClockFactory;

import uptime.UptimeClockFactory;

/** The two clocks of the transport runtime. */
public final class Clocks {
    public static final EventClockFactory EVENT_CLOCK = new EventClockFactory();
    public static final UptimeClockFactory UPTIME_CLOCK = new UptimeClockFactory();
}
