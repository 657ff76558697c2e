/*
 * MessageSink that wraps each message in a BoardStatusRunnable and passes it to runOnUi with the
 * stored requestId. mode selects the runnable kind: 0 gives 4, 1 gives 2, and any other value
 * gives 3. BoardCommandTask uses mode 2.
 */
package app.setup;

import com.obsarel.boardsetup.MainActivity;

/** Posts worker messages to the UI thread for the given request. */
public final class MessageCallback implements MessageSink {
    public final MainActivity activity;
    public final int requestId;
    public final int mode;

    public MessageCallback(MainActivity activity, int requestId, int mode) {
        this.activity = activity;
        this.requestId = requestId;
        this.mode = mode;
    }

    @Override public void accept(String text) {
        switch (mode) {
            case 0: activity.runOnUi(requestId, new BoardStatusRunnable(activity, text, 4)); break;
            case 1: activity.runOnUi(requestId, new BoardStatusRunnable(activity, text, 2)); break;
            default: activity.runOnUi(requestId, new BoardStatusRunnable(activity, text, 3)); break;
        }
    }
}
