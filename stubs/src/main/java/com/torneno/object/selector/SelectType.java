// Stand-in for the host platform's selector of all design objects of one type.
package com.torneno.object.selector;

import com.torneno.core.expr.portable.Type;

public class SelectType extends Select {
  private final Type<?> type;

  public SelectType(Type<?> type) {
    this.type = type;
  }

  @Override
  public boolean matches(String typeName, String uuid) {
    return type.toString().equalsIgnoreCase(typeName);
  }
}
