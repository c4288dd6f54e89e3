// Stand-in for the host platform's devariant(): unwraps a value held as "any type".
package com.torneno.core.expr.fn.ref;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;

public final class Devariant {
  private Devariant() {
  }

  public static Value devariant(Value value) {
    Value current = value;
    while (current != null && current.getValue() instanceof Variant variant) {
      current = variant.getWrapped();
    }
    return current;
  }
}
