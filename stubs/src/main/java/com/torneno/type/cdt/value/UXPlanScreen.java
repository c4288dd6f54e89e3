// Stand-in for the host platform's generated wrapper of the UXPlanScreen data type.
package com.torneno.type.cdt.value;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;

import javax.xml.namespace.QName;

public class UXPlanScreen {
  private static final Type TYPE = Type.getType(new QName(Type.NAMESPACE, "UXPlanScreen"));

  private final String id;
  private final String layout;
  private final String name;
  private final String description;
  /** Map of component id to component. */
  private final Value components;

  /** Reads the value cast to UXPlanScreen; a null value gives empty fields. */
  public UXPlanScreen(Value value) {
    Record record = (Record) TYPE.castStorage(value, null);
    id = Type.STRING.castStorage(field(record, "id"), null);
    layout = Type.STRING.castStorage(field(record, "layout"), null);
    name = Type.STRING.castStorage(field(record, "name"), null);
    description = Type.STRING.castStorage(field(record, "description"), null);
    components = field(record, "components");
  }

  public Value toValue() {
    ImmutableDictionary fields = new ImmutableDictionary(
        List.of("id", "layout", "name", "description", "components"),
        List.of(Type.STRING.valueOf(id), Type.STRING.valueOf(layout), Type.STRING.valueOf(name),
            Type.STRING.valueOf(description), components == null ? Value.getNull() : components));
    return TYPE.cast(Type.MAP.valueOf(fields), null);
  }

  private static Value field(Record record, String key) {
    return record == null ? null : record.get(key);
  }
}
