/*
 * Supplies a value on demand through get, typed only as Object.
 */
package app.util;

public interface Supplier {
   Object get();
}
