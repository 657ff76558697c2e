package app.setup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** All texts shown under a view, one per line. */
final class MainActivityTestTexts {
    static String of(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(of(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
