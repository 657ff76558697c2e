package client;

/** Named in the client helpers' signatures only. */
public interface ClientOptions {
}
