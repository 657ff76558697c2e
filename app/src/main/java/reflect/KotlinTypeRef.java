package reflect;

/** A reference to a class; implementations also hold its Java class (JavaClassHolder). */
public interface KotlinTypeRef {
}
