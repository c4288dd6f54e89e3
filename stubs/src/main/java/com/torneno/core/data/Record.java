// Stand-in for the host platform's record value: the fields of a custom data type, in its field order.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class Record extends ImmutableDictionary {
  private final transient Type<?> type;

  public Record(Type<?> type, Map<String, ? extends Value> fields) {
    super(fields);
    this.type = type;
  }

  public Type<?> getType() {
    return type;
  }

  @Override
  public Record set(String key, Value value) {
    return (Record) type.cast(Value.valueOf(super.set(key, value)), null).getValue();
  }

  @Override
  public Record clone() {
    return new Record(type, entries);
  }
}
