// Stand-in for the host platform's type system: the types the module names, with the casts between them.
package com.torneno.core.expr.portable;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Session;
import com.torneno.core.data.Variant;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public final class Type<T> implements Serializable {
  public static final String NAMESPACE = "http://www.appian.com/ae/types/2009";

  private enum Kind { NULL, TEXT, INTEGER, DECIMAL, BOOLEAN, MAP, DICTIONARY, RECORD, VARIANT, TYPE, LIST, REFERENCE }

  private static final Map<String, Type<?>> BY_NAME = new HashMap<>();
  private static final Map<Long, Type<?>> BY_ID = new HashMap<>();

  static final Type<Object> NULL = new Type<>("Null", 0, Kind.NULL, null, null);
  public static final Type<Integer> INTEGER = new Type<>("Integer", 1, Kind.INTEGER, Integer.class, null);
  public static final Type<Double> DECIMAL = new Type<>("Decimal", 2, Kind.DECIMAL, Double.class, null);
  public static final Type<String> STRING = new Type<>("Text", 3, Kind.TEXT, String.class, null);
  public static final Type<String> USERNAME = new Type<>("User", 4, Kind.REFERENCE, String.class, null);
  public static final Type<String> GROUP = new Type<>("Group", 5, Kind.REFERENCE, String.class, null);
  /** Booleans are stored as Constants.BOOLEAN_TRUE / BOOLEAN_FALSE. */
  public static final Type<Integer> BOOLEAN = new Type<>("Boolean", 6, Kind.BOOLEAN, Integer.class, null);
  public static final Type<String> DATE = new Type<>("Date", 7, Kind.REFERENCE, String.class, null);
  public static final Type<String> DATETIME = new Type<>("Datetime", 9, Kind.REFERENCE, String.class, null);
  public static final Type<String> DOCUMENT = new Type<>("CollaborationDocument", 13, Kind.REFERENCE, String.class, null);
  public static final Type<Object> VARIANT = new Type<>("Variant", 20, Kind.VARIANT, Object.class, null);
  public static final Type<Type> TYPE = new Type<>("Type", 21, Kind.TYPE, Type.class, null);
  public static final Type<ImmutableDictionary> MAP = new Type<>("Map", 22, Kind.MAP, ImmutableDictionary.class, null);
  public static final Type<Dictionary> DICTIONARY = new Type<>("Dictionary", 23, Kind.DICTIONARY, Dictionary.class, null);
  public static final Type<String> SITE = new Type<>("Site", 30, Kind.REFERENCE, String.class, null);
  public static final Type<String> INTERFACE = new Type<>("Interface", 31, Kind.REFERENCE, String.class, null);
  public static final Type<String> RECORD_TYPE_ID = new Type<>("RecordType", 32, Kind.REFERENCE, String.class, null);
  public static final Type<String[]> LIST_OF_STRING = new Type<>("List of Text", 103, Kind.LIST, String[].class, STRING);
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP = new Type<>("List of Map", 122, Kind.LIST, ImmutableDictionary[].class, MAP);
  public static final Type<Dictionary[]> LIST_OF_DICTIONARY = new Type<>("List of Dictionary", 123, Kind.LIST, Dictionary[].class, DICTIONARY);
  public static final Type<Value[]> LIST_OF_VARIANT = new Type<>("List of Variant", 120, Kind.LIST, Value[].class, VARIANT);
  public static final Type<Value[]> LIST = LIST_OF_VARIANT;

  private final String name;
  private final long typeId;
  private final Kind kind;
  private final Class<?> storage;
  private final Type<?> elementType;
  /** The fields of a record type, in order, with their types. */
  private final Map<String, Type<?>> fields = new LinkedHashMap<>();

  private Type(String name, long typeId, Kind kind, Class<?> storage, Type<?> elementType) {
    this.name = name;
    this.typeId = typeId;
    this.kind = kind;
    this.storage = storage;
    this.elementType = elementType;
    BY_NAME.put(name, this);
    BY_ID.put(typeId, this);
  }

  private static void record(String name, long typeId, Object... fieldsAndTypes) {
    Type<Record> type = new Type<>(name, typeId, Kind.RECORD, Record.class, null);
    for (int i = 0; i < fieldsAndTypes.length; i += 2) {
      type.fields.put((String) fieldsAndTypes[i], (Type<?>) fieldsAndTypes[i + 1]);
    }
  }

  static {
    record("UXPlanScreen", 200, "id", STRING, "layout", STRING, "name", STRING, "description", STRING, "components", MAP);
    record("UXPlanComponent", 201, "id", STRING, "active", BOOLEAN, "values", MAP);
    record("UXPlanNestedFields", 202, "values", MAP, "order", LIST_OF_STRING);
    record("UXPlanComponentDefinition", 203, "id", STRING, "name", STRING, "description", STRING, "configuration", VARIANT);
    record("UXPlanScreenDefinition", 204, "id", STRING, "name", STRING, "description", STRING, "components", LIST_OF_STRING);
    record("UXPlanFieldDefinition", 205, "key", STRING, "type", STRING, "configuration", VARIANT);
    record("UXPlanStyle", 206, "inputShape", STRING, "buttonShape", STRING, "buttonLabelCase", STRING, "accentColor", STRING,
        "loadingBarColor", STRING, "backgroundColor", STRING, "secondaryBackgroundColor", STRING);
    record("DesignObjectLockDto", 207, "name", STRING, "sourceUuidName", STRING, "metricName", STRING, "lockedBy", STRING, "lockedAt", STRING);
  }

  public static Type getType(QName qName) {
    Type<?> type = NAMESPACE.equals(qName.getNamespaceURI()) ? BY_NAME.get(qName.getLocalPart()) : null;
    if (type == null) {
      throw new IllegalArgumentException("Unknown type: " + qName);
    }
    return type;
  }

  public static Type<?> getType(long typeId) {
    Type<?> type = BY_ID.get(typeId);
    if (type == null) {
      throw new IllegalArgumentException("Unknown type id: " + typeId);
    }
    return type;
  }

  /** The type with this name ("Text", "Map", "UXPlanScreen", ...) or null. */
  static Type<?> byName(String name) {
    return BY_NAME.get(name);
  }

  public static Value<Integer> getBooleanValue(boolean b) {
    return b ? Value.TRUE : Value.FALSE;
  }

  public QName getQName() {
    return new QName(NAMESPACE, name);
  }

  public String getQNameAsString() {
    return getQName().toString();
  }

  public Long getTypeId() {
    return typeId;
  }

  public boolean isType(Type<?> other) {
    return this == other;
  }

  boolean isRecordType() {
    return kind == Kind.RECORD;
  }

  boolean isListType() {
    return kind == Kind.LIST;
  }

  public Value<T> valueOf(T value) {
    return new Value<>(this, value);
  }

  public Value<T> getNull() {
    return new Value<>(this, null);
  }

  /** Parses JSON in the typed form that Value.toJson writes, then casts it to this type. */
  public Value<T> fromJson(String json) {
    return cast(TypedJson.fromJson(json), null);
  }

  public T castStorage(Value value, Session session) {
    return cast(value, session).getValue();
  }

  @SuppressWarnings("unchecked")
  public Value<T> cast(Value value, Session session) {
    Value source = value;
    while (source != null && source.getValue() instanceof Variant variant) {
      source = variant.getWrapped();
    }
    if (kind == Kind.VARIANT) {
      return (Value<T>) (source == null ? Value.getNull() : source);
    }
    if (source == null || source.isNull()) {
      return kind == Kind.TEXT ? valueOf((T) "") : getNull();
    }
    if (source.getType() == this) {
      return source;
    }
    return valueOf((T) convert(source));
  }

  private Object convert(Value source) {
    Object v = source.getValue();
    Type<?> from = source.getType();
    switch (kind) {
      case TEXT:
      case REFERENCE:
        return source.toString();
      case INTEGER:
        if (v instanceof Number n) {
          return (int) Math.round(n.doubleValue());
        }
        return v instanceof String s ? (s.isBlank() ? null : (Integer) Integer.parseInt(s.trim())) : fail(source);
      case DECIMAL:
        if (v instanceof Number n) {
          return n.doubleValue();
        }
        return v instanceof String s ? (s.isBlank() ? null : (Double) new BigDecimal(s.trim()).doubleValue()) : fail(source);
      case BOOLEAN:
        if (v instanceof Number n) {
          return n.intValue() != 0 ? 1 : 0;
        }
        if (v instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
          return s.equalsIgnoreCase("true") ? 1 : 0;
        }
        return fail(source);
      case MAP:
      case DICTIONARY:
        if (v instanceof Dictionary d) {
          Map<String, Value> entries = new LinkedHashMap<>();
          d.entrySet().forEach(e -> entries.put(e.getKey(), unwrap(e.getValue())));
          return ImmutableDictionary.of(entries);
        }
        return fail(source);
      case RECORD:
        if (v instanceof Dictionary d) {
          Map<String, Value> entries = new LinkedHashMap<>();
          fields.forEach((field, fieldType) -> {
            Value fieldValue = d.get(field);
            entries.put(field, fieldType.kind == Kind.VARIANT
                ? (fieldValue == null ? Value.getNull() : new Value<>(VARIANT, new Variant(unwrap(fieldValue))))
                : fieldType.cast(fieldValue, null));
          });
          return new Record(this, entries);
        }
        return fail(source);
      case TYPE:
        if (v instanceof Number n) {
          return getType(n.longValue());
        }
        Type<?> named = v instanceof String s ? BY_NAME.get(s) : null;
        return named != null ? named : fail(source);
      case LIST:
        List<Value> items = v.getClass().isArray() ? Value.items(v) : List.of(source);
        Object array = Array.newInstance(storage.getComponentType(), items.size());
        for (int i = 0; i < items.size(); i++) {
          Value item = elementType.kind == Kind.VARIANT ? unwrap(items.get(i)) : elementType.cast(items.get(i), null);
          Array.set(array, i, elementType.kind == Kind.VARIANT ? item : item.getValue());
        }
        return array;
      default:
        return fail(source);
    }
  }

  private static Value unwrap(Value value) {
    Value v = value;
    while (v != null && v.getValue() instanceof Variant variant) {
      v = variant.getWrapped();
    }
    return v;
  }

  private Object fail(Value source) {
    throw new IllegalArgumentException(String.format("Cannot cast a value of type %s (%s) to type %s", source.getType(), source, name));
  }

  Map<String, Type<?>> getFields() {
    return fields;
  }

  @Override
  public String toString() {
    return name;
  }
}
