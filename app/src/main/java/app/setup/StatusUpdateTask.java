/*
 * UI update with two modes: kind 0 takes a BoardDiscovery as target and reports that a scan found
 * no service, any other kind takes a MainActivity and writes value into its port field.
 */
package app.setup;

import com.obsarel.boardsetup.MainActivity;

public final class StatusUpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;


    public StatusUpdateTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> {
                    // Discovery found nothing for this generation.
                    BoardDiscovery scanner = (BoardDiscovery) target;
                    // The message appears only for the same running generation and only if nothing
                    // was resolved, so a scan that found a board or was restarted shows nothing.
                    if (!scanner.running || value != scanner.generation
                            || !scanner.resolvedServices.isEmpty()) return;
                    MainActivity current = scanner.callback.activity;
                    if (!current.loading) {
                        current.statusText.setText("14 seconds mein advertised ADB service nahi mili. "
                                + "Yeh debugging OFF hone ka proof nahi; current board screen/IP, "
                                + "multicast isolation aur USB option check karein.");
                    }
                }
            default -> {
                    MainActivity current = (MainActivity) target;
                    // value is written as plain decimal text, so 5555 appears as "5555".
                    current.portField.setText(String.valueOf(value));
                }
        }
    }
}
