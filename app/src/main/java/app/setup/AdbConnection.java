/*
 * Each constructor fills one role and leaves the other role's fields null, so a caller must know
 * which kind it holds. The table constructor lowercases every key into entries, then compiles one
 * alternation pattern over the phrases the filter keeps.
 */
package app.setup;

import android.widget.LinearLayout;

import app.ui.localized.LengthDescendingComparator;
import app.ui.localized.ShortStringFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holder with two roles: a page from UiHelper.createPageLayout (root and its scrolling content),
 * or UiLocalizer's phrase table.
 */
public final class AdbConnection {
    public final int kind;
    public final LinearLayout root;
    public final LinearLayout content;
    /** Phrase to its texts per language, keyed by the lowercase phrase. */
    public final HashMap entries;
    /** Every phrase of three or more characters, longest first, so a longer phrase wins. */
    public final Pattern pattern;

    public AdbConnection(int kind, LinearLayout root, LinearLayout content) {
        this.kind = kind;
        this.root = root;
        this.content = content;
        this.entries = null;
        this.pattern = null;
    }

    public AdbConnection(Map table) {
        kind = 0;
        root = null;
        content = null;
        entries = new HashMap();
        for (Object key : table.keySet()) {
            // Keys that differ only in case collapse into one entry; which value survives depends
            // on the table's iteration order.
            entries.put(((String) key).toLowerCase(Locale.ROOT), table.get(key));
        }
        List phrases = new ArrayList(entries.keySet());
        phrases.removeIf(new ShortStringFilter());
        phrases.sort(new LengthDescendingComparator());
        StringBuilder alternatives = new StringBuilder();
        // Example: the phrases "connect port" and "connect" give quote(connect
        // port)|quote(connect). Alternation takes the first branch that matches, so the longer
        // phrase is tried first.
        for (Object phrase : phrases) {
            if (alternatives.length() > 0) alternatives.append('|');
            alternatives.append(Pattern.quote((String) phrase));
        }
        // When no phrase is left after filtering, pattern stays null, and callers must check for
        // that before matching.
        pattern = phrases.isEmpty() ? null
                : Pattern.compile(alternatives.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
