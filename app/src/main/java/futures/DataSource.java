package futures;

/** Named in the client helpers' signatures only. */
public interface DataSource {
}
