// Stand-in for the host platform's query builder; here only the "starts with" filter on a property.
package com.torneno.common.query;

import com.torneno.type.TypedValue;

import java.util.Locale;

public final class TypedValueQuery {
  private TypedValueQuery() {
  }

  public static final class TypedValueBuilder {
    private TypedValueBuilder() {
    }

    public static final class FilterOpLiteral {
      private FilterOpLiteral() {
      }

      /** Objects whose property starts with the value's text, ignoring case. */
      public static Criteria startsWith(String property, TypedValue value) {
        String prefix = String.valueOf(value.getValue()).toLowerCase(Locale.ROOT);
        return properties -> {
          String actual = properties.get(property);
          return actual != null && actual.toLowerCase(Locale.ROOT).startsWith(prefix);
        };
      }
    }
  }
}
