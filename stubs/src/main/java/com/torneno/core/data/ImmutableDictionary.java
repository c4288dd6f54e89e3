// Stand-in for the host platform's map value: an ordered, unmodifiable string-keyed dictionary.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImmutableDictionary extends Dictionary implements ValueFieldAddressable, FieldAddressable {
  public ImmutableDictionary(List<String> keys, List<? extends Value> values) {
    super(zip(keys, values));
  }

  public ImmutableDictionary(String[] keys, Value[] values) {
    this(List.of(keys), java.util.Arrays.asList(values));
  }

  protected ImmutableDictionary(Map<String, ? extends Value> entries) {
    super(entries);
  }

  private static Map<String, Value> zip(List<String> keys, List<? extends Value> values) {
    if (keys.size() != values.size()) {
      throw new IllegalArgumentException("Keys and values differ in number: " + keys.size() + " and " + values.size());
    }
    Map<String, Value> map = new LinkedHashMap<>();
    for (int i = 0; i < keys.size(); i++) {
      map.put(keys.get(i), values.get(i));
    }
    return map;
  }

  public static ImmutableDictionary empty() {
    return new ImmutableDictionary(Map.of());
  }

  public static ImmutableDictionary of(Map<String, ? extends Value> map) {
    return new ImmutableDictionary(map);
  }

  public static ImmutableDictionary of(String key, Value value) {
    Map<String, Value> map = new LinkedHashMap<>();
    map.put(key, value);
    return new ImmutableDictionary(map);
  }

  public static ImmutableDictionary of(Map<?, ?> map, java.util.function.Function<Object, Value> toValue) {
    Map<String, Value> converted = new LinkedHashMap<>();
    map.forEach((k, v) -> converted.put(String.valueOf(k), toValue.apply(v)));
    return new ImmutableDictionary(converted);
  }

  public Value getValue(String key) {
    return get(key);
  }

  public Value getValueAtIndex(int index) {
    return new ArrayList<>(entries.values()).get(index);
  }

  public Set<String> keySet() {
    return entries.keySet();
  }

  public List<String> keys() {
    return List.copyOf(entries.keySet());
  }

  public String[] getKeys() {
    return entries.keySet().toArray(new String[0]);
  }

  public List<String> getFieldKeys() {
    return keys();
  }

  public Collection<? extends Value> getFieldStorageValues() {
    return List.copyOf(entries.values());
  }

  public int size() {
    return entries.size();
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  /** A new dictionary with the key set to the value (appended when the key is new). */
  public ImmutableDictionary set(String key, Value value) {
    Map<String, Value> map = new LinkedHashMap<>(entries);
    map.put(key, value);
    return new ImmutableDictionary(map);
  }

  @Override
  public ImmutableDictionary clone() {
    return new ImmutableDictionary(entries);
  }
}
