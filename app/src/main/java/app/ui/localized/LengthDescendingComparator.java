/*
 * Orders strings longest first, because the arguments to Integer.compare are swapped.
 */
package app.ui.localized;

import java.util.Comparator;

public final class LengthDescendingComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return Integer.compare(((String)second).length(), ((String)first).length());
   }
}
