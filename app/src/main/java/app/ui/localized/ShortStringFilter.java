/*
 * Accepts strings shorter than three characters. A value that is not a String causes a
 * ClassCastException.
 */
package app.ui.localized;

import java.util.function.Predicate;

public final class ShortStringFilter implements Predicate {
   @Override
   public final boolean test(Object value) {
      return ((String)value).length() < 3;
   }
}
