package com.torneno.requirementscapture.utils;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities to help with interacting with the UX Screen Instance CDT. These
 * are easiest to work with in the Value<ImmutableDictionary> (aka an unknown
 * map) format.
 */
public final class UxScreenInstanceUtils {
  private UxScreenInstanceUtils() { }

  /**
   * Follows the path from pathIndx. For [a, b] with pathIndx 0 it returns the value at map.a.b.
   * Each part before the last must name a key whose value casts to a map. A part that is not a key
   * at its level throws IllegalArgumentException.
   */
  @SuppressWarnings("unchecked")
  public static Value getValueInPath(ImmutableDictionary map, AppianScriptContext context, List<String> path, int pathIndx) {
    List<String> keys = map.getFieldKeys();

    String currentPart = path.get(pathIndx);
    for (String currentKey : keys) {
      if (currentPart.equals(currentKey)) {
        if (pathIndx == path.size() - 1) {
          return map.get(currentKey);
        } else {
          ImmutableDictionary nextMap = Type.MAP.castStorage(map.get(currentKey), context);
          return getValueInPath(nextMap, context, path, pathIndx + 1);
        }
      }
    }
    throw new IllegalArgumentException("Invalid Path: " + path);
  }

  /**
   * Returns a new dictionary; the given map is not modified. Keys keep their original order, and a
   * missing final key is appended at the end. A missing intermediate key returns an unchanged copy
   * rather than throwing.
   */
  @SuppressWarnings("unchecked")
  public static ImmutableDictionary cloneWithUpdate(ImmutableDictionary map, AppianScriptContext context, List<String> path, Value newValue, int pathIndx) {
    // Get all of the keys in the given map
    List<String> keys = new ArrayList<>(map.getFieldKeys());
    // Create a list to hold all of the values that will be in the newly cloned map
    List<Value> values = new ArrayList<>(keys.size());

    String currentPart = path.get(pathIndx);
    boolean isLastPartInPath = pathIndx == path.size() - 1;
    boolean isValueUpdated = false;

    for (String currentKey : keys) {
      if (currentPart.equals(currentKey)) {
        if (isLastPartInPath) { // We are at the last part of the path and should copy over the new value
          values.add(newValue);
          isValueUpdated = true;
        } else { // We are still traversing the path keep going down the chain
          ImmutableDictionary nextMap = Type.MAP.castStorage(map.get(currentKey), context);
          values.add(Type.MAP.valueOf(cloneWithUpdate(nextMap, context, path, newValue, pathIndx + 1)));
        }
      } else { // Copy over the keys and values that aren't being updated
        values.add(map.get(currentKey));
      }
    }
    if (isLastPartInPath && !isValueUpdated) {
      // If the last part of the path didn't match an existing key then add it to the map.
      keys.add(currentPart);
      values.add(newValue);
    }
    return new ImmutableDictionary(keys, values);
  }

  /**
   * Returns a copy without the field at the end of the path. If any part of the path is missing,
   * the copy is unchanged and nothing is thrown.
   */
  @SuppressWarnings("unchecked")
  public static ImmutableDictionary cloneWithoutField(ImmutableDictionary map, AppianScriptContext context, List<String> path, int pathIndx) {
    // Get all the keys in the given map
    List<String> keys = new ArrayList<>(map.getFieldKeys());
    // Create a list to hold all the values that will be in the newly cloned map
    List<Value> values = new ArrayList<>(keys.size());

    String currentPart = path.get(pathIndx);
    String removeKey = null;

    for (String currentKey : keys) {
      if (currentPart.equals(currentKey)) {
        if (pathIndx == path.size() - 1) { // We are at the last part of the path and should drop this field
          removeKey = currentKey;
        } else {
          ImmutableDictionary nextMap = Type.MAP.castStorage(map.get(currentKey), context);
          values.add(Type.MAP.valueOf(cloneWithoutField(nextMap, context, path, pathIndx + 1)));
        }
      } else {
        values.add(map.get(currentKey));
      }
    }

    // The dropped field's value was never added to values, so removing its key keeps keys and
    // values the same length and aligned.
    if (removeKey != null) {
      // Remove field from the key set
      keys.remove(removeKey);
    }

    // Return the values for the new map
    return new ImmutableDictionary(keys, values);
  }

  /**
   * Move a given element in a list to a given index. If {@code finalIndex} is invalid or is the same as the {@code sourceIndex} will not do anything.
   *
   * @param list The list to be updated
   * @param sourceIndex the index of the element to be moved
   * @param finalIndex the index that the element will be moved to
   * @param <T> the type of the elements in the list
   */
  public static <T> void moveElement(List<T> list, int sourceIndex, int finalIndex) {
    // Indices out of range are ignored silently. finalIndex is the element's position after the
    // move: moving 0 to 2 in [A, B, C, D] gives [B, C, A, D].
    if (sourceIndex < 0 || sourceIndex >= list.size() || finalIndex < 0 || finalIndex >= list.size() || sourceIndex == finalIndex) {
      return;
    }
    T element = list.remove(sourceIndex);

    // Insert at the new position.
    list.add(finalIndex, element);
  }
}
