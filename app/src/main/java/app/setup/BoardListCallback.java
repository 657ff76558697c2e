/*
 * BoardDiscovery calls this with the full list each time, and it rebuilds boardList from scratch
 * rather than patching it.
 */
package app.setup;

import android.view.View;
import android.widget.Button;

import app.ui.UiHelper;

import com.obsarel.boardsetup.MainActivity;

import java.util.List;

/** Redraws the main screen's list of nearby boards; each entry fills the connection fields. */
public final class BoardListCallback {
    public final MainActivity activity;

    public BoardListCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void onBoardsChanged(List<DiscoveredBoard> boards) {
        activity.boardList.removeAllViews();
        for (DiscoveredBoard board : boards) {
            String role = board.serviceType.contains("pairing") ? "Pairing" : "Connect";
            Button entry = UiHelper.createButton(activity, role + ": " + board.serviceName + "  " + board.host + ":" + board.port);
            entry.setOnClickListener(new DeviceInfoClickListener(activity, board, 0));
            UiHelper.addWithMargins(activity, activity.boardList, entry, 4, 4);
        }
        // The list is hidden while empty.
        activity.boardList.setVisibility(boards.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
