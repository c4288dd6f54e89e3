// Stand-in for the host platform's generated wrapper of the UXPlanFieldDefinition data type.
package com.torneno.type.cdt.value;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.UXPlanFieldDefinitionType;

import javax.xml.namespace.QName;

public class UXPlanFieldDefinition {
  private static final Type TYPE = Type.getType(new QName(Type.NAMESPACE, "UXPlanFieldDefinition"));

  private final String key;
  /** The field kind as stored, e.g. "NESTED". */
  private final String type;

  /** Reads the value cast to UXPlanFieldDefinition. */
  public UXPlanFieldDefinition(Value value) {
    Record record = (Record) TYPE.castStorage(value, null);
    key = Type.STRING.castStorage(field(record, "key"), null);
    type = Type.STRING.castStorage(field(record, "type"), null);
  }

  public String getKey() {
    return key;
  }

  /** The kind whose name is the stored text, or null when the text names no kind. */
  public UXPlanFieldDefinitionType getType() {
    for (UXPlanFieldDefinitionType kind : UXPlanFieldDefinitionType.values()) {
      if (kind.name().equals(type)) {
        return kind;
      }
    }
    return null;
  }

  private static Value field(Record record, String key) {
    return record == null ? null : record.get(key);
  }
}
