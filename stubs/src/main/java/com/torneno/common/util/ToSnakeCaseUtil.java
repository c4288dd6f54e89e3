// Stand-in for the host platform's snake_case helper: "Customer Name" and "customerName" give "customer_name".
package com.torneno.common.util;

import java.util.Locale;

public final class ToSnakeCaseUtil {
  private ToSnakeCaseUtil() {
  }

  /** Words split as in ToCamelCaseUtil, lower-cased and joined with "_"; letters of any script are kept. */
  public static String toSnakeCase(String text) {
    return text.replaceAll("([\\p{Ll}\\p{N}])(\\p{Lu})", "$1_$2")
        .replaceAll("(\\p{Lu}+)(\\p{Lu}\\p{Ll})", "$1_$2")
        .replaceAll("[^\\p{L}\\p{N}]+", "_")
        .replaceAll("^_+|_+$", "")
        .toLowerCase(Locale.ROOT);
  }
}
