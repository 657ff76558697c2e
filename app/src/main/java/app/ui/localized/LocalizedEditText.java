/*
 * An EditText whose hint is translated by translateView once it is attached, while its typed text
 * is left alone. Error messages are translated too. A null error is passed through unchanged, so
 * clearing an error still works.
 */
package app.ui.localized;

import android.content.Context;
import android.widget.EditText;

public final class LocalizedEditText extends EditText {
   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      UiLocalizer.translateView(this);
   }

   @Override
   public void setError(CharSequence error) {
      CharSequence translated = error;
      if (error != null) {
         translated = UiLocalizer.translate(this.getContext(), error);
      }

      super.setError(translated);
   }

   public LocalizedEditText(Context context) {
      super(context);
   }
}
