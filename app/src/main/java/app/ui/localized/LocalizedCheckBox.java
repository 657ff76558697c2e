/*
 * A CheckBox whose text is translated when it is set. Plain setText records the raw text as the
 * original in UiLocalizer. setLocalizedText only translates, so translateView can reapply a stored
 * original.
 */
package app.ui.localized;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

public final class LocalizedCheckBox extends CheckBox {
   public final void setLocalizedText(CharSequence text) {
      super.setText(UiLocalizer.translate(this.getContext(), text), TextView.BufferType.NORMAL);
   }

   @Override
   public final void setText(CharSequence text, TextView.BufferType type) {
      super.setText(UiLocalizer.translateText(this, text), type);
   }

   public LocalizedCheckBox(Context context) {
      super(context);
   }
}
