// Stand-in for the host platform's isnullorempty(): null, empty text, empty list or empty map.
package com.torneno.core.expr.fn.info;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;

import java.lang.reflect.Array;

public final class IsNullOrEmpty {
  private IsNullOrEmpty() {
  }

  public static boolean isNullOrEmpty(Value value) {
    Value v = Devariant.devariant(value);
    if (v == null || v.isNull()) {
      return true;
    }
    Object stored = v.getValue();
    if (stored instanceof String s) {
      return s.isEmpty();
    }
    if (stored.getClass().isArray()) {
      return Array.getLength(stored) == 0;
    }
    return stored instanceof Dictionary d && d.entrySet().isEmpty();
  }
}
