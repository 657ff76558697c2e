/*
 * Merge step for folding one context into another: each incoming element drops any accumulated
 * element under its key, then is appended as the newest.
 */
package tasks;

import functions.BiBlock;

/**
 * Kind 1 is the merge step of UiHelper.mergeContext: the element replaces one under its key,
 * otherwise both stay.
 */
public final class ContextFoldFunction implements BiBlock {
    public final int kind;

    public ContextFoldFunction(int kind) {
        this.kind = kind;
    }

    @Override public Object invoke(Object accumulated, Object element) {
        TaskContextElement added = (TaskContextElement) element;
        TaskContext rest = ((TaskContext) accumulated).minusKey(added.getKey());
        // When nothing else is left, the element stands alone rather than being paired with EMPTY.
        return rest == CoroutineDefaults.EMPTY ? added : new CombinedContext(rest, added);
    }
}
