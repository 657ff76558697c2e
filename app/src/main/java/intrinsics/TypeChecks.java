/*
 * Rejects a non-null block that cannot be called as a function of the requested arity, throwing
 * ClassCastException.
 */
package intrinsics;

import functions.BiBlock;

/** Checks a block before it is called as a function of the given arity. */
public final class TypeChecks {
    // BiBlock is the one function type here, of arity 2; anything else can't be called that way.
    public static void requireFunctionArity(int arity, Object block) {
        // A null block always passes; e.g. requireFunctionArity(1, someBiBlock) throws, since a
        // BiBlock counts only as arity 2.
        if (block != null && !(arity == 2 && block instanceof BiBlock)) {
            throw new ClassCastException(block.getClass().getName()
                    + " cannot be cast to a function of arity " + arity);
        }
    }
}
