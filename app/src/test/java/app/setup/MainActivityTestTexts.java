/*
 * Flattens a view tree into text for assertions, visiting views depth-first in pre-order.
 */
package app.setup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** All texts shown under a view, one per line. */
public final class MainActivityTestTexts {
    /** Texts, and hints where set. */
    public static String of(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Each TextView, buttons and fields included, gives one line: text "Port" with hint
            // "5555" gives "Port|5555" and a newline.
            all.append(text.getText()).append(text.getHint() == null ? "" : "|" + text.getHint()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(of(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
