// Stand-in for the host platform's reaction result: a map telling success and carrying the value.
package com.torneno.object.action;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentImmutableDictionary;

public final class ReturnDictionary {
  private ReturnDictionary() {
  }

  public static Value returnSuccess(Value value) {
    return Type.MAP.valueOf(FluentImmutableDictionary.create()
        .put("success", Value.TRUE)
        .put("value", value)
        .toImmutableDictionary());
  }
}
