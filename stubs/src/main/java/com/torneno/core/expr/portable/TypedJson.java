// Part of the stand-in for the host platform's type system: the JSON form of values.
// Text, numbers, booleans, null and lists are plain JSON; a map is a plain object; any other
// dictionary or record is {"#t": type name, "#v": its fields}. An object with "#t" is read as that type.
package com.torneno.core.expr.portable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TypedJson {
  static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
  private static final String T_KEY = "#t";
  private static final String V_KEY = "#v";

  private TypedJson() {
  }

  static JsonElement toJsonTree(Value<?> value) {
    Object v = value.getValue();
    Type<?> type = value.getType();
    if (v == null) {
      return JsonNull.INSTANCE;
    }
    if (v instanceof Variant variant) {
      return toJsonTree(variant.getWrapped());
    }
    if (type == Type.BOOLEAN) {
      return new JsonPrimitive(value.booleanValue());
    }
    if (v instanceof Number n) {
      return new JsonPrimitive(n);
    }
    if (v instanceof String s) {
      return type == Type.STRING ? new JsonPrimitive(s) : typed(type, new JsonPrimitive(s));
    }
    if (v instanceof Type<?> t) {
      return typed(Type.TYPE, new JsonPrimitive(t.toString()));
    }
    if (v instanceof Dictionary d) {
      JsonObject fields = new JsonObject();
      d.entrySet().forEach(e -> fields.add(e.getKey(), toJsonTree(e.getValue())));
      return type == Type.MAP ? fields : typed(type, fields);
    }
    if (v.getClass().isArray()) {
      JsonArray array = new JsonArray();
      for (int i = 0; i < Array.getLength(v); i++) {
        array.add(toJsonTree(Value.valueOf(Array.get(v, i))));
      }
      return array;
    }
    return new JsonPrimitive(v.toString());
  }

  private static JsonObject typed(Type<?> type, JsonElement v) {
    JsonObject o = new JsonObject();
    o.addProperty(T_KEY, type.toString());
    o.add(V_KEY, v);
    return o;
  }

  static Value fromJson(String json) {
    return fromJsonTree(JsonParser.parseString(json));
  }

  static Value fromJsonTree(JsonElement e) {
    if (e == null || e.isJsonNull()) {
      return Value.getNull();
    }
    if (e.isJsonPrimitive()) {
      JsonPrimitive p = e.getAsJsonPrimitive();
      if (p.isBoolean()) {
        return Type.getBooleanValue(p.getAsBoolean());
      }
      if (p.isNumber()) {
        BigDecimal n = p.getAsBigDecimal();
        boolean integral = n.stripTrailingZeros().scale() <= 0 && !p.getAsString().contains(".");
        return integral && n.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0 && n.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0
            ? Type.INTEGER.valueOf(n.intValue()) : Type.DECIMAL.valueOf(n.doubleValue());
      }
      return Type.STRING.valueOf(p.getAsString());
    }
    if (e.isJsonArray()) {
      List<Value> items = new ArrayList<>();
      e.getAsJsonArray().forEach(item -> items.add(fromJsonTree(item)));
      return Value.listOf(items);
    }
    JsonObject o = e.getAsJsonObject();
    if (o.has(T_KEY)) {
      String typeName = o.get(T_KEY).getAsString();
      Type<?> type = Type.byName(typeName.startsWith("{") ? typeName.substring(typeName.indexOf('}') + 1) : typeName);
      if (type == null) {
        throw new IllegalArgumentException("Unknown type: " + typeName);
      }
      Value inner = fromJsonTree(o.get(V_KEY));
      if (type.isListType() && inner.getValue() != null && !inner.getValue().getClass().isArray()) {
        inner = Value.listOf(List.of(inner));
      }
      return type.cast(inner, null);
    }
    Map<String, Value> entries = new LinkedHashMap<>();
    o.entrySet().forEach(entry -> entries.put(entry.getKey(), fromJsonTree(entry.getValue())));
    return Value.valueOf(com.torneno.core.data.ImmutableDictionary.of(entries));
  }
}
