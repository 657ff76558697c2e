/*
 * Single-method callback through which worker code reports text messages.
 */
package app.setup;

public interface MessageSink { void accept(String message); }
