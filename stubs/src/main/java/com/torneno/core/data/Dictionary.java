// Stand-in for the host platform's dictionary value: string keys in order, each holding a Value.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Dictionary implements Serializable {
  protected final Map<String, Value> entries;

  protected Dictionary(Map<String, ? extends Value> entries) {
    Map<String, Value> copy = new LinkedHashMap<>();
    entries.forEach((k, v) -> copy.put(k, v == null ? Value.getNull() : v));
    this.entries = Collections.unmodifiableMap(copy);
  }

  /** The value under the key, or null when the key is absent. */
  public Value get(Object key) {
    return entries.get(key);
  }

  public Set<Map.Entry<String, Value>> entrySet() {
    return entries.entrySet();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Dictionary other && entries.equals(other.entries);
  }

  @Override
  public int hashCode() {
    return entries.hashCode();
  }

  @Override
  public String toString() {
    return entries.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue())
        .collect(Collectors.joining(", ", "[", "]"));
  }
}
