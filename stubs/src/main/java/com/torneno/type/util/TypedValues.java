// Stand-in for the host platform's helpers that build typed values.
package com.torneno.type.util;

import com.torneno.core.expr.portable.Type;
import com.torneno.type.TypedValue;

public final class TypedValues {
  private TypedValues() {
  }

  public static TypedValue tvString(String value) {
    return new TypedValue(Type.STRING, value);
  }
}
