// Stand-in for the host platform's design object lock record.
package com.torneno.type.cdt;

import com.torneno.core.expr.portable.Type;
import com.torneno.type.TypedValue;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class DesignObjectLockDto {
  private final String name;
  private final String sourceUuidName;
  private final String metricName;
  private final String lockedBy;
  private final String lockedAt;

  public DesignObjectLockDto(String name, String sourceUuidName, String metricName, String lockedBy, String lockedAt) {
    this.name = name;
    this.sourceUuidName = sourceUuidName;
    this.metricName = metricName;
    this.lockedBy = lockedBy;
    this.lockedAt = lockedAt;
  }

  /** The lock as a value of the record type DesignObjectLockDto. */
  public TypedValue toTypedValue() {
    Map<String, Object> fields = new LinkedHashMap<>();
    fields.put("name", name);
    fields.put("sourceUuidName", sourceUuidName);
    fields.put("metricName", metricName);
    fields.put("lockedBy", lockedBy);
    fields.put("lockedAt", lockedAt);
    return new TypedValue(Type.getType(new QName(Type.NAMESPACE, "DesignObjectLockDto")), fields);
  }
}
