// Stand-in for the host platform's typed value as the services exchange it: a type and a plain Java value.
package com.torneno.type;

import com.torneno.core.expr.portable.Type;

public class TypedValue {
  private final Type<?> type;
  private final Object value;

  public TypedValue(Type<?> type, Object value) {
    this.type = type;
    this.value = value;
  }

  public Type<?> getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }
}
