/*
 * Exercises the path helpers on the parsed map SCREEN: reading a value along a key path, cloning
 * with a value set or a key removed, and reordering a list. The clone checks compare JSON text,
 * which also shows that key order is kept. A re-read after cloning shows SCREEN itself is
 * unchanged.
 */
package com.torneno.requirementscapture.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UxScreenInstanceUtilsTest {
  private static final ImmutableDictionary SCREEN = Type.MAP.fromJson(
      "{\"name\":\"Home\",\"components\":{\"header\":{\"title\":\"Hi\",\"size\":2}},\"layout\":\"default\"}").getValue();

  private static String json(ImmutableDictionary map) {
    return Type.MAP.valueOf(map).toJson();
  }

  @Test
  void getValueInPathFollowsEveryPartAndRefusesAMissingKey() {
    assertEquals("Hi", UxScreenInstanceUtils.getValueInPath(SCREEN, null, List.of("components", "header", "title"), 0).toString());
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> UxScreenInstanceUtils.getValueInPath(SCREEN, null, List.of("components", "footer", "title"), 0));
    // A missing key fails, and the message carries the whole path.
    assertEquals("Invalid Path: [components, footer, title]", e.getMessage());
  }

  @Test
  void cloneWithUpdateReplacesInPlaceAppendsAMissingLastKeyAndIgnoresAMissingMiddleKey() {
    Value hello = Type.STRING.valueOf("Hello");
    assertEquals("{\"name\":\"Home\",\"components\":{\"header\":{\"title\":\"Hello\",\"size\":2}},\"layout\":\"default\"}",
        json(UxScreenInstanceUtils.cloneWithUpdate(SCREEN, null, List.of("components", "header", "title"), hello, 0)));
    // A missing last key is appended after the existing keys, here note after size.
    assertEquals("{\"name\":\"Home\",\"components\":{\"header\":{\"title\":\"Hi\",\"size\":2,\"note\":\"Hello\"}},\"layout\":\"default\"}",
        json(UxScreenInstanceUtils.cloneWithUpdate(SCREEN, null, List.of("components", "header", "note"), hello, 0)));
    // A missing middle key returns an equal map instead of creating footer.
    assertEquals(json(SCREEN), json(UxScreenInstanceUtils.cloneWithUpdate(SCREEN, null, List.of("components", "footer", "title"), hello, 0)));
    // SCREEN still reads Hi, so the update was made on a copy.
    assertEquals("Hi", UxScreenInstanceUtils.getValueInPath(SCREEN, null, List.of("components", "header", "title"), 0).toString());
  }

  @Test
  void cloneWithoutFieldDropsOnlyThatKey() {
    assertEquals("{\"name\":\"Home\",\"components\":{\"header\":{\"size\":2}},\"layout\":\"default\"}",
        json(UxScreenInstanceUtils.cloneWithoutField(SCREEN, null, List.of("components", "header", "title"), 0)));
    assertEquals("{\"components\":{\"header\":{\"title\":\"Hi\",\"size\":2}},\"layout\":\"default\"}",
        json(UxScreenInstanceUtils.cloneWithoutField(SCREEN, null, List.of("name"), 0)));
    // Removing a key that is not there returns an equal map.
    assertEquals(json(SCREEN), json(UxScreenInstanceUtils.cloneWithoutField(SCREEN, null, List.of("components", "footer"), 0)));
  }

  @Test
  void moveElementPutsTheElementAtTheFinalIndexAndIgnoresBadIndexes() {
    List<String> list = new ArrayList<>(List.of("A", "B", "C", "D"));
    // Removing A from index 0 and inserting it at 2 gives B, C, A, D, so index 2 is the element's
    // final position.
    UxScreenInstanceUtils.moveElement(list, 0, 2);
    assertEquals(List.of("B", "C", "A", "D"), list);
    UxScreenInstanceUtils.moveElement(list, 3, 0);
    assertEquals(List.of("D", "B", "C", "A"), list);
    // Index 4 is past the end of the four-element list and -1 is negative, so both moves leave the
    // list unchanged.
    UxScreenInstanceUtils.moveElement(list, 1, 4);
    UxScreenInstanceUtils.moveElement(list, -1, 0);
    assertEquals(List.of("D", "B", "C", "A"), list);
  }
}
