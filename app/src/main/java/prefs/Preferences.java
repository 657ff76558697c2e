/*
 * A raw HashMap, so key and value types are unchecked and a null key is accepted.
 */
package prefs;

import java.util.HashMap;
import java.util.Map;

/** Stored preference values by key. */
public final class Preferences {
    public final Map values = new HashMap();
}
