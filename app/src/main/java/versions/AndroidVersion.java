/*
 * Reads Build.VERSION.SDK_INT once, when the class initialises, boxed as an Integer.
 */
package versions;

import android.os.Build;

/** The platform's SDK level. */
public final class AndroidVersion {
    public static final Integer sdkVersion = Build.VERSION.SDK_INT;
}
