// Stand-in for the host platform's typed value: a Type and the Java object that stores it.
package com.torneno.core.expr.portable;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Session;
import com.torneno.core.data.Variant;
import com.torneno.type.TypedValue;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public final class Value<T> implements Serializable {
  public static final Value<Integer> TRUE = new Value<>(Type.BOOLEAN, 1);
  public static final Value<Integer> FALSE = new Value<>(Type.BOOLEAN, 0);

  private final transient Type<T> type;
  private final T value;

  Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  public Type<T> getType() {
    return type;
  }

  public boolean isNull() {
    return value == null;
  }

  public boolean booleanValue() {
    Object v = value instanceof Variant variant ? variant.getValue() : value;
    return v != null && !Integer.valueOf(0).equals(v) && !Boolean.FALSE.equals(v);
  }

  public static Value getNull() {
    return new Value<>(Type.NULL, null);
  }

  public static Value fromTypedValue(TypedValue typedValue) {
    return typedValue.getType().cast(valueOf(typedValue.getValue()), null);
  }

  public static Value valueOf(Session session, Object object) {
    return valueOf(object);
  }

  /** The value itself for a Value; otherwise the Java object (text, number, boolean, map, list, array) as a typed value. */
  public static Value valueOf(Object object) {
    if (object == null) {
      return getNull();
    }
    if (object instanceof Value v) {
      return v;
    }
    if (object instanceof String s) {
      return Type.STRING.valueOf(s);
    }
    if (object instanceof Boolean b) {
      return b ? TRUE : FALSE;
    }
    if (object instanceof Integer || object instanceof Short || object instanceof Byte) {
      return Type.INTEGER.valueOf(((Number) object).intValue());
    }
    if (object instanceof Long l) {
      return l == l.intValue() ? Type.INTEGER.valueOf(l.intValue()) : Type.DECIMAL.valueOf(l.doubleValue());
    }
    if (object instanceof Double || object instanceof Float || object instanceof BigDecimal) {
      return Type.DECIMAL.valueOf(((Number) object).doubleValue());
    }
    if (object instanceof Record r) {
      return new Value(r.getType(), r);
    }
    if (object instanceof ImmutableDictionary d) {
      return Type.MAP.valueOf(d);
    }
    if (object instanceof Dictionary d) {
      return Type.DICTIONARY.valueOf(d);
    }
    if (object instanceof Variant v) {
      return new Value<>(Type.VARIANT, v);
    }
    if (object instanceof Type<?> t) {
      return Type.TYPE.valueOf(t);
    }
    if (object instanceof Enum<?> e) {
      return Type.STRING.valueOf(e.name());
    }
    if (object instanceof Map<?, ?> map) {
      Map<String, Value> entries = new LinkedHashMap<>();
      map.forEach((k, v) -> entries.put(String.valueOf(k), valueOf(v)));
      return Type.MAP.valueOf(ImmutableDictionary.of(entries));
    }
    if (object instanceof String[] a) {
      return Type.LIST_OF_STRING.valueOf(a);
    }
    if (object instanceof ImmutableDictionary[] a) {
      return Type.LIST_OF_MAP.valueOf(a);
    }
    if (object instanceof Dictionary[] a) {
      return Type.LIST_OF_DICTIONARY.valueOf(a);
    }
    if (object instanceof Value[] a) {
      return Type.LIST_OF_VARIANT.valueOf(a);
    }
    if (object instanceof Collection<?> || object.getClass().isArray()) {
      List<Value> items = new ArrayList<>();
      if (object instanceof Collection<?> c) {
        c.forEach(o -> items.add(valueOf(o)));
      } else {
        for (int i = 0; i < Array.getLength(object); i++) {
          items.add(valueOf(Array.get(object, i)));
        }
      }
      return listOf(items);
    }
    throw new IllegalArgumentException("No value type for " + object.getClass().getName());
  }

  /** A list typed by its items: all text, all maps (or none), or else a list of variants. */
  static Value listOf(List<Value> items) {
    if (items.isEmpty()) {
      return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]);
    }
    if (items.stream().allMatch(v -> v.getType() == Type.STRING)) {
      return Type.LIST_OF_STRING.valueOf(items.stream().map(v -> (String) v.getValue()).toArray(String[]::new));
    }
    if (items.stream().allMatch(v -> v.getType() == Type.MAP && !v.isNull())) {
      return Type.LIST_OF_MAP.valueOf(items.stream().map(v -> (ImmutableDictionary) v.getValue()).toArray(ImmutableDictionary[]::new));
    }
    return Type.LIST_OF_VARIANT.valueOf(items.toArray(new Value[0]));
  }

  /** The value as JSON; a dictionary or record of a named type is written as {"#t": type name, "#v": fields}. */
  public String toJson() {
    return TypedJson.GSON.toJson(TypedJson.toJsonTree(this));
  }

  @Override
  public String toString() {
    if (value == null) {
      return "";
    }
    if (value instanceof Double d) {
      return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
    if (type == Type.BOOLEAN) {
      return booleanValue() ? "true" : "false";
    }
    if (value.getClass().isArray()) {
      List<String> items = new ArrayList<>();
      for (int i = 0; i < Array.getLength(value); i++) {
        items.add(String.valueOf(valueOf(Array.get(value, i))));
      }
      return String.join("; ", items);
    }
    return value.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Value<?> other)) {
      return false;
    }
    if (value != null && value.getClass().isArray() && other.value != null && other.value.getClass().isArray()) {
      return Arrays.deepEquals(new Object[] {value}, new Object[] {other.value});
    }
    return Objects.equals(value, other.value);
  }

  @Override
  public int hashCode() {
    return value == null || value.getClass().isArray() ? 0 : value.hashCode();
  }

  static List<Value> items(Object array) {
    List<Value> items = new ArrayList<>();
    for (int i = 0; i < Array.getLength(array); i++) {
      items.add(valueOf(Array.get(array, i)));
    }
    return items;
  }
}
