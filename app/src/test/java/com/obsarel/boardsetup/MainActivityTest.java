/*
 * Drives MainActivity under Robolectric through its language spinner. It checks the visible texts,
 * the stored choice of language, and the system bar flags set by the page layout. Texts are
 * gathered from the whole view tree by MainActivityTestTexts after each switch.
 */
package com.obsarel.boardsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.setup.MainActivityTestTexts;
import app.ui.UiHelper;
import app.ui.localized.UiLocalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Depth-first search of the view tree that returns the first Spinner met in child order, or
     * null when there is none.
     */
    static Spinner spinner(View view) {
        if (view instanceof Spinner) return (Spinner) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = spinner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test public void startsWithFieldsAndSwitchesLanguage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        String english = MainActivityTestTexts.of(root);
        assertTrue(english, english.contains("Connect & set up") && english.contains("Board IP"));
        assertEquals(View.GONE, activity.pairingPanel.getVisibility());

        // As these steps show, the spinner's positions are 0 English, 1 Hindi ("hi") and 2
        // Hinglish.
        Spinner language = spinner(root);
        // Hinglish is the code's own text; a button that kept its English translation shows here.
        language.setSelection(2);
        // Runs the main thread's queued work, so the selection takes effect before the texts are
        // read.
        ShadowLooper.idleMainLooper();
        String hinglish = MainActivityTestTexts.of(root);
        assertTrue(hinglish, hinglish.contains("USB se connect") && !hinglish.contains("Connect over USB"));
        language.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("hi", UiLocalizer.getLanguage(activity));
        String hindi = MainActivityTestTexts.of(root);
        assertTrue(hindi, hindi.contains("USB से कनेक्ट करें"));

        language.setSelection(0);
        ShadowLooper.idleMainLooper();
        // Back on English the whole tree reads exactly as at start, so switching leaves nothing
        // behind.
        assertEquals(english, MainActivityTestTexts.of(root));
        // The choice lasts across a restart.
        language.setSelection(1);
        ShadowLooper.idleMainLooper();
        // The first activity is destroyed before the second starts, so the Hindi seen next can
        // only come from the stored choice.
        controller.pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivityTestTexts.of(again.getWindow().getDecorView()).contains("कनेक्ट"));
        // The app's own messages follow the language too: an empty IP is refused in Hindi.
        again.actionButtons.get(0).performClick();
        assertTrue(again.statusText.getText().toString().startsWith("बोर्ड का लोकल IPv4 पता"));
    }

    @Test public void plainTextSetAfterSwitchStays() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner language = spinner(activity.getWindow().getDecorView());
        // A view added after start and given new text while Hindi is shown must keep that text
        // when English returns.
        TextView plain = new TextView(activity);
        plain.setText("Cancel");
        ((ViewGroup) activity.statusText.getParent()).addView(plain);
        language.setSelection(1);
        ShadowLooper.idleMainLooper();
        plain.setText("Board IP");
        language.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals("Board IP", plain.getText().toString());
    }

    // The light navigation bar flag exists from API 26, the app's lowest.
    @Test public void whiteNavigationBarGetsDarkIconsOnApi26() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed only for the layout call and put back in finally, so a failure there
        // can't leave other tests on API 26. The flags read afterwards were set during that call.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        try {
            UiHelper.createPageLayout(activity);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);
    }
}
