/*
 * Exposes the Java Class behind a type reference through a single getter.
 */
package intrinsics;

/** A type reference that knows its Java class. */
public interface JavaClassHolder {
    Class getJavaClass();
}
