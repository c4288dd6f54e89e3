/*
 * Compares one node's fields across two sides by key. Left fields are first staged as (left,
 * null). Each right field then turns a staged entry into an equal field or a (left, right) pair,
 * or is added as (null, right). Keys found only on the left keep their staged pair.
 */
package com.torneno.requirementscapture.diff;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

public class RequirementsCaptureNodeDiff {
  private String id;
  private Map<String, Pair<Object, Object>> diffFields;

  private Map<String, Object> equalFields;

  public RequirementsCaptureNodeDiff(
      String nodeId, RequirementsCaptureNode left, RequirementsCaptureNode right) {
    this.id = nodeId;
    this.diffFields = new HashMap<>();
    this.equalFields = new HashMap<>();

    // A null side means the node exists on one side only, so every field of the other side is
    // reported as a difference.
    if (left != null) {
      left.getFields().forEach((key, value) -> diffFields.put(key, Pair.of(value, null)));
    }

    if (right != null) {
      right
          .getFields()
          .forEach(
              (key, value) -> {
                if (diffFields.containsKey(key)) {
                  Pair<Object, Object> withLeft = diffFields.remove(key);
                  // List-valued fields compare by element order, so ids ["a", "b"] against ["b",
                  // "a"] are reported as a difference.
                  if (!Objects.equals(withLeft.getLeft(), value)) {
                    diffFields.put(key, Pair.of(withLeft.getLeft(), value));
                  } else {
                    equalFields.put(key, value);
                  }
                } else {
                  diffFields.put(key, Pair.of(null, value));
                }
              });
    }
  }

  public String getId() {
    return this.id;
  }

  public Map<String, Pair<Object, Object>> getDiffFields() {
    // An empty result means every shared field matched and no field was unique to one side.
    return ImmutableMap.copyOf(this.diffFields);
  }
}
