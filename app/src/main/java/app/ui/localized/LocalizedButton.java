/*
 * A Button whose text is translated when it is set. Ordinary setText records the raw text as the
 * original in UiLocalizer. setLocalizedText translates without recording, so translateView can
 * reapply a stored original.
 */
package app.ui.localized;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

public final class LocalizedButton extends Button {
   public final void setLocalizedText(CharSequence text) {
      super.setText(UiLocalizer.translate(this.getContext(), text), TextView.BufferType.NORMAL);
   }

   @Override
   public final void setText(CharSequence text, TextView.BufferType type) {
      super.setText(UiLocalizer.translateText(this, text), type);
   }

   public LocalizedButton(Context context) {
      super(context);
   }
}
