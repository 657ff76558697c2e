/*
 * An AlertDialog.Builder that passes the title, message, button and item texts through
 * UiLocalizer.translate before they reach the platform builder. The overridden standard setters
 * delegate to the setLocalized variants, and those call super directly, so each text is translated
 * once rather than looping back into the overrides. The context given at construction decides the
 * language of every translation. Because translate turns null into "", a null title or message
 * shows as empty.
 */
package app.ui.localized;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class LocalizedAlertDialogBuilder extends AlertDialog.Builder {
   public final Context context;

   public LocalizedAlertDialogBuilder(Context context) {
      super(context);
      this.context = context;
   }

   /**
    * Fills a new array of the same length, so the caller's array is not changed. A null item
    * becomes an empty string.
    */
   public final void setLocalizedItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
      CharSequence[] translated = new CharSequence[items.length];

      for(int i = 0; i < items.length; ++i) {
         translated[i] = UiLocalizer.translate(this.context, items[i]);
      }

      super.setItems(translated, listener);
   }

   public final void setLocalizedMessage(CharSequence message) {
      super.setMessage(UiLocalizer.translate(this.context, message));
   }

   public final void setLocalizedNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
      super.setNegativeButton(UiLocalizer.translate(this.context, text), listener);
   }

   public final void setLocalizedPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
      super.setPositiveButton(UiLocalizer.translate(this.context, text), listener);
   }

   public final void setLocalizedTitle(CharSequence title) {
      super.setTitle(UiLocalizer.translate(this.context, title));
   }

   /**
    * Each override returns this, so chained builder calls keep going through the translating
    * setters.
    */
   @Override
   public final AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
      this.setLocalizedItems(items, listener);
      return this;
   }

   @Override
   public final AlertDialog.Builder setMessage(CharSequence message) {
      this.setLocalizedMessage(message);
      return this;
   }

   @Override
   public final AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
      this.setLocalizedNegativeButton(text, listener);
      return this;
   }

   /**
    * The neutral button has no setLocalized variant, so its text is translated inline.
    */
   @Override
   public final AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
      super.setNeutralButton(UiLocalizer.translate(this.context, text), listener);
      return this;
   }

   @Override
   public final AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
      this.setLocalizedPositiveButton(text, listener);
      return this;
   }

   @Override
   public final AlertDialog.Builder setTitle(CharSequence title) {
      this.setLocalizedTitle(title);
      return this;
   }
}
