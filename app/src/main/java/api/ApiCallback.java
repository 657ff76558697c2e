package api;

/** Named in the client helpers' signatures only. */
public interface ApiCallback {
}
