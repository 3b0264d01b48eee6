/*
 * Joins strings with a separator, so "a", "b" and ", " give "a, b".
 */
package com.elnovio.util;

import java.util.Collection;

public class CollectionUtil {

  public static String join(Collection<String> items, String separator) {
    return String.join(separator, items);
  }
}
