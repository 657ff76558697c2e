/*
 * Translates UI strings between English, Hindi and Hinglish using a table loaded once from the
 * i18n/ui.json asset. translate first looks up the whole trimmed text and otherwise replaces known
 * phrases found through the table's pattern. translateView walks a view tree and records each
 * view's untranslated text and hint in weak maps keyed by view. It then translates from those
 * originals, so switching language never translates a translation. The language is read from the
 * obsarel_ui_language preference on every call, and addLanguageSpinner builds the control that
 * changes it.
 */
package app.ui.localized;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.setup.AdbConnection;

public abstract class UiLocalizer {
   /**
    * Views whose text translateView and translateText leave untranslated (their hints are still
    * translated). Weak keys let discarded views drop out.
    */
   public static final Set skippedViews = Collections.newSetFromMap(new WeakHashMap());
   /**
    * Set once a load has been attempted, whether it succeeded or failed, so a failed load is not
    * retried. It is read and written under the class lock in translate.
    */
   public static boolean initialized = false;
   /**
    * The untranslated hint per view, held weakly and synchronized like the other maps.
    */
   public static final Map originalHints = Collections.synchronizedMap(new WeakHashMap());
   /**
    * The untranslated text per view. translateText replaces it on every setText of a localized
    * widget, and translateView records it for plain views.
    */
   public static final Map originalTexts = Collections.synchronizedMap(new WeakHashMap());
   /**
    * What translateView last set on a plain view, so a text the app set since then is seen.
    */
   public static final Map shownTexts = Collections.synchronizedMap(new WeakHashMap());
   /**
    * The loaded table, or null when the asset could not be read or parsed; in that case translate
    * returns texts unchanged.
    */
   public static AdbConnection translations;

   /**
    * Builds a right-aligned row holding a label and a spinner, and inserts it as the first child
    * of parent. The listener retranslates root, which can be a different layout from parent. Sizes
    * are in dp times density; for example, 12 dp of padding at density 2.0 gives 24 px.
    */
   public static void addLanguageSpinner(Context context, LinearLayout parent, LinearLayout root) {
      LinearLayout row = new LinearLayout(context);
      row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      int padding = (int)(12.0F * context.getResources().getDisplayMetrics().density);
      row.setPadding(padding, 0, padding, 0);
      TextView label = new LocalizedTextView(context);
      label.setText("Language");
      label.setTextSize(12.0F);
      row.addView(label);
      Spinner spinner = new Spinner(context);
      spinner.setTag("obsarel.ui.language");
      spinner.setContentDescription("Language");
      ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, new String[]{"English", "हिन्दी", "Hinglish"});
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(adapter);
      // getLanguage only returns one of the three codes, so indexOf here is never -1 and matches
      // the adapter order.
      spinner.setSelection(Arrays.asList(new String[]{"en", "hi", "hinglish"}).indexOf(getLanguage(context)), false);
      row.addView(spinner, new LinearLayout.LayoutParams((int)(154.0F * context.getResources().getDisplayMetrics().density), (int)(48.0F * context.getResources().getDisplayMetrics().density)));
      spinner.setOnItemSelectedListener(new LanguageSelectedListener(context, root));
      // Index 0 puts the row first in parent.
      parent.addView(row, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
   }

   /**
    * Returns the stored code, or "en" when the stored value is missing or unknown.
    */
   public static String getLanguage(Context context) {
      String stored = context.getSharedPreferences("obsarel_ui_language", Context.MODE_PRIVATE).getString("locale", "en");
      String language;
      if (Arrays.asList(new String[]{"en", "hi", "hinglish"}).contains(stored)) {
         language = stored;
      } else {
         language = "en";
      }

      return language;
   }

   /**
    * Translates a view tree in place, and ignores a null view. The tagged language spinner is only
    * resynced to the stored language. Other TextViews have their text and hint translated from the
    * recorded originals, except that EditTexts and skipped views keep their text. ViewGroups then
    * recurse into their children.
    */
   public static void translateView(View view) {
      if (view != null) {
         boolean isSpinner = view instanceof Spinner;
         int index = 0;
         if (isSpinner && "obsarel.ui.language".equals(view.getTag())) {
            Spinner spinner = (Spinner)view;
            int selected = Arrays.asList(new String[]{"en", "hi", "hinglish"}).indexOf(getLanguage(view.getContext()));
            if (spinner.getSelectedItemPosition() != selected) {
               // Resyncs a spinner that still shows another language, for example after the
               // preference changed from a different screen.
               spinner.setSelection(selected);
            }

         } else {
            if (view instanceof TextView) {
               TextView textView = (TextView)view;
               if (!(view instanceof EditText) && !skippedViews.contains(textView)) {
                  CharSequence original = (CharSequence)originalTexts.get(textView);
                  // Only the first visit records the current text, so later visits never translate
                  // a translation; a plain view whose text the app changed since records it anew.
                  if (original == null || shownTexts.containsKey(textView)
                        && !textView.getText().toString().equals(shownTexts.get(textView))) {
                     // For example, a plain view set to "Save" is recorded and shown translated,
                     // and that translation goes into shownTexts. If the app later sets "Cancel",
                     // the text no longer equals the shown one, so "Cancel" becomes the new
                     // original.
                     original = textView.getText();
                     originalTexts.put(textView, original);
                  }

                  // The localized widgets use setLocalizedText, which skips translateText, so the
                  // recorded original is not replaced by its own translation.
                  if (view instanceof LocalizedTextView) {
                     ((LocalizedTextView)textView).setLocalizedText(original);
                  } else if (view instanceof LocalizedButton) {
                     ((LocalizedButton)textView).setLocalizedText(original);
                  } else if (view instanceof LocalizedCheckBox) {
                     ((LocalizedCheckBox)textView).setLocalizedText(original);
                  } else {
                     // A plain setText records nothing, so the shown translation is kept to notice
                     // later changes made by the app.
                     String shown = translate(textView.getContext(), original);
                     textView.setText(shown);
                     shownTexts.put(textView, shown);
                  }
               }

               // Hints are recorded only on the first visit. A view without a hint records
               // nothing, and its hint is left as it is.
               CharSequence original = (CharSequence)originalHints.get(textView);
               if (original == null && textView.getHint() != null) {
                  original = textView.getHint();
                  originalHints.put(textView, original);
               }

               if (original != null) {
                  textView.setHint(translate(textView.getContext(), original));
               }
            }

            // A Spinner other than the language spinner is still a ViewGroup, so it is walked
            // here.
            if (view instanceof ViewGroup) {
               ViewGroup group = (ViewGroup)view;

               while(index < group.getChildCount()) {
                  translateView(group.getChildAt(index));
                  ++index;
               }
            }

         }
      }
   }

   /**
    * Called from the localized widgets' setText. It records the raw text as the view's original,
    * using "" for null, and returns the translation, or the text unchanged for a skipped view.
    */
   public static CharSequence translateText(TextView view, CharSequence text) {
      CharSequence original = text;
      if (text == null) {
         original = "";
      }

      originalTexts.put(view, original);
      return skippedViews.contains(view) ? text : translate(view.getContext(), text);
   }

   public static String translate(Context context, CharSequence text) {
      if (text == null) {
         return "";
      }

      // The class lock lets only one thread run the one-time load; later callers just see
      // initialized already set.
      synchronized(UiLocalizer.class) {
         if (!initialized) {
            // Loaded once; a missing or unreadable asset leaves texts untranslated.
            try (InputStream input = context.getAssets().open("i18n/ui.json");
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
               // The asset is read in full before parsing, because JSONObject takes the whole
               // document as one string.
               byte[] buffer = new byte[8192];

               while(true) {
                  int read = input.read(buffer);
                  if (read == -1) {
                     break;
                  }

                  output.write(buffer, 0, read);
               }

               // Expects a top-level "entries" object whose keys are source phrases and whose
               // values map language codes to text.
               JSONObject entries = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)).getJSONObject("entries");
               LinkedHashMap table = new LinkedHashMap();
               Iterator<String> keys = entries.keys();

               while(keys.hasNext()) {
                  String key = keys.next();
                  JSONObject entry = entries.getJSONObject(key);
                  Map values = new LinkedHashMap();
                  String[] languages = new String[]{"en", "hi", "hinglish"};

                  for(int i = 0; i < 3; ++i) {
                     String language = languages[i];
                     // A language missing from an entry falls back to the key, so every entry
                     // holds all three codes.
                     values.put(language, entry.optString(language, key));
                  }

                  table.put(key, values);
               }

               // translate later reads this wrapper's entries map and its pattern.
               translations = new AdbConnection(table);
            } catch (Exception e) {
               // Any read or parse error leaves the table null, and every text then passes through
               // untranslated.
               translations = null;
            }

            initialized = true;
         }
      }

      AdbConnection table = translations;
      String result;
      if (table == null) {
         result = text.toString();
      } else {
         String language = getLanguage(context);
         if (!Arrays.asList(new String[]{"en", "hi", "hinglish"}).contains(language)) {
            language = "en";
         }

         String full = text.toString();
         String trimmed = full.trim();
         HashMap entries = table.entries;
         // The lookup uses the trimmed text lower-cased under Locale.ROOT, so letter case and
         // surrounding spaces do not stop a match.
         Map entry = (Map)entries.get(trimmed.toLowerCase(Locale.ROOT));
         if (entry != null) {
            // Whole text matches an entry: replace it and keep the surrounding whitespace.
            int start = full.indexOf(trimmed);
            // For example, "  Save \n" trims to "Save" found at index 2, so the result is the two
            // spaces, the translation, then " \n". In English, an entry whose en value equals the
            // text ignoring case keeps the caller's own casing.
            result = new StringBuilder().append(full.substring(0, start))
                  .append(language.equals("en") && ((String)entry.get("en")).equalsIgnoreCase(trimmed) ? trimmed
                  : (String)entry.getOrDefault(language, trimmed)).append(full.substring(trimmed.length() + start)).toString();
         } else {
            // A null pattern means there are no phrases to search for, so the text is returned as
            // given.
            Pattern pattern = table.pattern;
            if (pattern == null) {
               result = full;
            } else {
               // Otherwise translate every known phrase found inside the text.
               Matcher matcher = pattern.matcher(full);
               StringBuffer buffer = new StringBuffer();

               while(matcher.find()) {
                  Map phrase = (Map)entries.get(matcher.group().toLowerCase(Locale.ROOT));
                  // Each match is looked up again in lower case, and an unmatched one stays as it
                  // is. quoteReplacement keeps any $ or backslash in a translation literal.
                  matcher.appendReplacement(buffer, Matcher.quoteReplacement(phrase == null
                        || language.equals("en") && ((String)phrase.get("en")).equalsIgnoreCase(matcher.group())
                        ? matcher.group() : (String)phrase.getOrDefault(language, matcher.group())));
               }

               // appendTail copies the text that follows the last match.
               matcher.appendTail(buffer);
               result = buffer.toString();
            }
         }
      }

      return result;
   }
}
