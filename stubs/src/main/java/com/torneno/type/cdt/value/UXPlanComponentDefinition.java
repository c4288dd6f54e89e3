// Stand-in for the host platform's generated wrapper of the UXPlanComponentDefinition data type.
package com.torneno.type.cdt.value;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import javax.xml.namespace.QName;

public class UXPlanComponentDefinition {
  private static final Type TYPE = Type.getType(new QName(Type.NAMESPACE, "UXPlanComponentDefinition"));

  private final String id;
  /** Map of field key to UXPlanFieldDefinition, held as any type. */
  private final Value configuration;

  /** Reads the value cast to UXPlanComponentDefinition. */
  public UXPlanComponentDefinition(Value value) {
    Record record = (Record) TYPE.castStorage(value, null);
    id = Type.STRING.castStorage(field(record, "id"), null);
    configuration = field(record, "configuration");
  }

  public String getId() {
    return id;
  }

  public Value getConfiguration() {
    return configuration;
  }

  private static Value field(Record record, String key) {
    return record == null ? null : record.get(key);
  }
}
