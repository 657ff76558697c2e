package app.setup;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import app.ui.UiHelper;

import com.obsarel.boardsetup.MainActivity;

import java.util.List;

/** Redraws the main screen's list of nearby boards; each entry fills the connection fields. */
public final class BoardListCallback {
    public final Activity activity;

    public BoardListCallback(Activity activity) {
        this.activity = activity;
    }

    public void onBoardsChanged(List<DiscoveredBoard> boards) {
        MainActivity owner = (MainActivity) activity;
        owner.boardList.removeAllViews();
        for (DiscoveredBoard board : boards) {
            String role = board.serviceType.contains("pairing") ? "Pairing" : "Connect";
            Button entry = UiHelper.createButton(owner, role + ": " + board.serviceName + "  " + board.host + ":" + board.port);
            entry.setOnClickListener(new DeviceInfoClickListener(owner, board, 0));
            UiHelper.addWithMargins(owner, owner.boardList, entry, 4, 4);
        }
        owner.boardList.setVisibility(boards.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
