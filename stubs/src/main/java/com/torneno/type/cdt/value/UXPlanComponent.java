// Stand-in for the host platform's generated wrapper of the UXPlanComponent data type.
package com.torneno.type.cdt.value;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;

import javax.xml.namespace.QName;

public class UXPlanComponent {
  private static final Type TYPE = Type.getType(new QName(Type.NAMESPACE, "UXPlanComponent"));

  private String id;
  private boolean active;
  /** Map of field key to field value. */
  private Value values;

  public UXPlanComponent() {
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setValues(Value values) {
    this.values = values;
  }

  public Value toValue() {
    ImmutableDictionary fields = new ImmutableDictionary(List.of("id", "active", "values"),
        List.of(Type.STRING.valueOf(id), Type.getBooleanValue(active), values == null ? Value.getNull() : values));
    return TYPE.cast(Type.MAP.valueOf(fields), null);
  }
}
