/*
 * Runnable that acts on an AdbBoardClient: kind 0, scheduled by the watchdogs, only cancels and
 * closes, while any other kind, used by close, also shuts down the executor.
 */
package app.setup;

public final class CloseTask implements Runnable {
    public final int kind;
    public final AdbBoardClient owner;

    public CloseTask(AdbBoardClient owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> owner.cancelAndClose();
            default -> {
                    // Also stops the timeout executor for good.
                    owner.cancelAndClose();
                    owner.timeoutExecutor.shutdownNow();
                }
        }
    }
}
