// Stand-in for the host platform's selector of one design object by type and uuid.
package com.torneno.object.selector;

import com.torneno.core.expr.portable.Type;

public class SelectId extends Select {
  private final Type<?> type;
  private final String uuid;

  private SelectId(Type<?> type, String uuid) {
    this.type = type;
    this.uuid = uuid;
  }

  public static SelectId buildUuidReference(long typeId, String uuid) {
    return new SelectId(Type.getType(typeId), uuid);
  }

  @Override
  public boolean matches(String typeName, String objectUuid) {
    return type.toString().equalsIgnoreCase(typeName) && uuid.equals(objectUuid);
  }
}
