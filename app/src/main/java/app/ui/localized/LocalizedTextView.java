/*
 * A TextView whose text is translated when it is set. Plain setText records the raw text as the
 * original. setLocalizedText translates without recording, so translateView can reapply that
 * original.
 */
package app.ui.localized;

import android.content.Context;
import android.widget.TextView;

public final class LocalizedTextView extends TextView {
   public final void setLocalizedText(CharSequence text) {
      super.setText(UiLocalizer.translate(this.getContext(), text), TextView.BufferType.NORMAL);
   }

   @Override
   public final void setText(CharSequence text, TextView.BufferType type) {
      super.setText(UiLocalizer.translateText(this, text), type);
   }

   public LocalizedTextView(Context context) {
      super(context);
   }
}
