// Stand-in for the host platform's selector of design objects.
package com.torneno.object.selector;

public abstract class Select {
  /** Whether the design object of this type (a type name such as "Group") and uuid is selected. */
  public abstract boolean matches(String typeName, String uuid);
}
