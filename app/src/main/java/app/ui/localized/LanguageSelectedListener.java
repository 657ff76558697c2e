/*
 * Handles a pick in the language spinner by mapping its position to a language code. When that
 * code differs from the stored one, it saves the code under the "locale" preference and
 * retranslates the whole layout through UiLocalizer.translateView.
 */
package app.ui.localized;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.Arrays;

public final class LanguageSelectedListener implements AdapterView.OnItemSelectedListener {
   public final Context context;
   public final View layout;

   public LanguageSelectedListener(Context context, LinearLayout layout) {
      this.context = context;
      this.layout = layout;
   }

   @Override
   public final void onItemSelected(AdapterView parent, View view, int position, long id) {
      // Positions follow the adapter order English, Hindi, Hinglish. A position outside 0 to 2
      // throws ArrayIndexOutOfBoundsException.
      String language = new String[]{"en", "hi", "hinglish"}[position];
      // Re-picking the current language does nothing, so the spinner's initial selection neither
      // rewrites the preference nor retranslates.
      if (!language.equals(UiLocalizer.getLanguage(context))) {
         if (Arrays.asList(new String[]{"en", "hi", "hinglish"}).contains(language)) {
            context.getSharedPreferences("obsarel_ui_language", Context.MODE_PRIVATE).edit().putString("locale", language).apply();
            UiLocalizer.translateView(this.layout);
         } else {
            throw new IllegalArgumentException("Unsupported UI language");
         }
      }
   }

   @Override
   public final void onNothingSelected(AdapterView parent) {
   }
}
