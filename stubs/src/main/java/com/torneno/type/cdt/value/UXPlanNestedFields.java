// Stand-in for the host platform's generated wrapper of the UXPlanNestedFields data type.
package com.torneno.type.cdt.value;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;

import javax.xml.namespace.QName;

public class UXPlanNestedFields {
  private static final Type TYPE = Type.getType(new QName(Type.NAMESPACE, "UXPlanNestedFields"));

  /** Map of item key to item. */
  private Value values;
  /** The item keys in display order. */
  private List<String> order;

  public UXPlanNestedFields() {
  }

  public void setValues(Value values) {
    this.values = values;
  }

  public void setOrder(List<String> order) {
    this.order = order;
  }

  public Value toValue() {
    ImmutableDictionary fields = new ImmutableDictionary(List.of("values", "order"),
        List.of(values == null ? Value.getNull() : values,
            order == null ? Value.getNull() : Type.LIST_OF_STRING.valueOf(order.toArray(new String[0]))));
    return TYPE.cast(Type.MAP.valueOf(fields), null);
  }
}
