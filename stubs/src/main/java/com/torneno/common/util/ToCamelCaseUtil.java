// Stand-in for the host platform's camelCase helper: "Customer Name" and "customer_name" give "customerName".
package com.torneno.common.util;

import java.util.Locale;

public final class ToCamelCaseUtil {
  private ToCamelCaseUtil() {
  }

  /** Words are split at anything but letters and digits and where a lower-case letter or digit meets an upper-case one. */
  public static String toCamelCase(String text) {
    StringBuilder result = new StringBuilder();
    for (String word : words(text)) {
      String lower = word.toLowerCase(Locale.ROOT);
      result.append(result.length() == 0 ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1));
    }
    return result.toString();
  }

  private static String[] words(String text) {
    String split = text.replaceAll("([\\p{Ll}\\p{N}])(\\p{Lu})", "$1 $2")
        .replaceAll("(\\p{Lu}+)(\\p{Lu}\\p{Ll})", "$1 $2")
        .replaceAll("[^\\p{L}\\p{N}]+", " ")
        .trim();
    return split.isEmpty() ? new String[0] : split.split(" ");
  }
}
