/*
 * Calls the host's persona functions on fresh apps and checks the plan persona list that reads
 * back afterwards. persona and saved build the maps that the add and save functions take, and
 * personas and uuidOf re-read the list after each change, so assertions see stored state rather
 * than return values alone. The modify and update functions rewrite persona names inside plan
 * expressions built with TestPlans, and the tests compare the rewritten text.
 */
package com.torneno.requirementscapture.persona.functions;

import static com.torneno.requirementscapture.HostSupport.call;
import static com.torneno.requirementscapture.HostSupport.json;
import static com.torneno.requirementscapture.HostSupport.newApp;
import static com.torneno.requirementscapture.TestPlans.action;
import static com.torneno.requirementscapture.TestPlans.activity;
import static com.torneno.requirementscapture.TestPlans.list;
import static com.torneno.requirementscapture.TestPlans.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PersonaFunctionsTest {
  /**
   * The qualified name that personas asserts on every design object reference of a persona.
   */
  private static final String QNAME = "{http://www.appian.com/ae/types/2009}Group";

  private static Map<String, String> persona(String name, String description) {
    return Map.of("name", name, "description", description);
  }

  private static Map<String, Object> saved(String uuid, String name, String description, String... groups) {
    // A HashMap because Map.of rejects null values, and the groups entry must be able to hold
    // null.
    Map<String, Object> map = new HashMap<>(Map.of("uuid", uuid, "name", name, "description", description));
    // A null varargs array stores a null groups entry rather than an empty list.
    map.put("groups", groups == null ? null : Arrays.asList(groups));
    return map;
  }

  /** The plan's personas by name: description and group uuids, as read by the next call. */
  private static Map<String, String> personas(String app) {
    // A LinkedHashMap keeps the order in which the call returns personas, and one test checks that
    // order is sorted by name.
    Map<String, String> byName = new LinkedHashMap<>();
    for (JsonElement p : json("requirements_capture_getPlanPersonas_internal", app).getAsJsonArray()) {
      JsonObject persona = p.getAsJsonObject();
      List<String> groups = new ArrayList<>();
      persona.getAsJsonArray("designObjectRefs").forEach(ref -> {
        assertEquals(QNAME, ref.getAsJsonObject().get("designObjectQName").getAsString());
        groups.add(ref.getAsJsonObject().get("designObjectUuid").getAsString());
      });
      // The value joins the description and the group list, e.g. "Checks" with [g1, g2] gives
      // "Checks[g1, g2]", so one map comparison covers both.
      byName.put(persona.get("name").getAsString(), persona.get("description").getAsString() + groups);
    }
    return byName;
  }

  private static String uuidOf(String app, String name) {
    for (JsonElement p : json("requirements_capture_getPlanPersonas_internal", app).getAsJsonArray()) {
      if (p.getAsJsonObject().get("name").getAsString().equals(name)) {
        return p.getAsJsonObject().get("uuid").getAsString();
      }
    }
    throw new AssertionError(name + " not found");
  }

  @Test
  void addCreatesTheCaptureAndSkipsKnownNamesAndPlanPersonasListsThemByName() {
    String app = newApp();
    // A new app without a capture lists no personas.
    assertEquals("[]", call("requirements_capture_getPlanPersonas_internal", app));
    assertEquals("true", call("requirements_capture_addPersonas_internal", app,
        List.of(persona("Manager", "Approves"), persona("Clerk", "Ships"))));
    // Adding a name that already exists still returns true, but the stored description stays
    // "Approves".
    assertEquals("true", call("requirements_capture_addPersonas_internal", app, List.of(persona("Manager", "Other"))));
    assertEquals(Map.of("Clerk", "Ships[]", "Manager", "Approves[]"), personas(app));
    assertEquals(List.of("Clerk", "Manager"), new ArrayList<>(personas(app).keySet()));
    // Adding personas created the capture, which is in EDITING status.
    assertEquals("EDITING", json("loadRequirements", app).getAsJsonObject().get("status").getAsString());
  }

  @Test
  void savePersonaCreatesAndUpdatesWithGroupsThatSurviveARead() {
    String app = newApp();
    call("saveRequirements", app, "{}", "NEW");
    // An empty uuid creates the persona; the later call with its uuid updates it in place and
    // replaces the groups rather than merging them.
    assertEquals("true", call("requirements_capture_savePersona_internal", app, saved("", "Auditor", "Checks", "g1", "g2")));
    assertEquals(Map.of("Auditor", "Checks[g1, g2]"), personas(app));
    String uuid = uuidOf(app, "Auditor");
    assertEquals("true", call("requirements_capture_savePersona_internal", app, saved(uuid, "Auditor", "Checks more", "g2", "g3")));
    assertEquals(Map.of("Auditor", "Checks more[g2, g3]"), personas(app));
    assertEquals(uuid, uuidOf(app, "Auditor"));
  }

  @Test
  void savePersonasSavesEachMapAndNeedsACapture() {
    String app = newApp();
    // Without a capture, saving returns false; saveRequirements then creates one.
    assertEquals("false", call("requirements_capture_savePersonas_internal", app, List.of(saved("", "A", "a", "g1"))));
    call("saveRequirements", app, "{}", "NEW");
    assertEquals("true", call("requirements_capture_savePersonas_internal", app,
        List.of(saved("", "Buyer", "Buys", "g1"), saved("", "Seller", "Sells", (String[]) null))));
    String buyer = uuidOf(app, "Buyer");
    assertEquals("true", call("requirements_capture_savePersonas_internal", app, List.of(saved(buyer, "Buyer", "Buys", "g1", "g5"))));
    assertEquals(Map.of("Buyer", "Buys[g1, g5]", "Seller", "Sells[]"), personas(app));
  }

  @Test
  void removeRemovePersonasAndResetDeletePersonas() {
    String app = newApp();
    // Without a capture, both removal functions return false.
    assertEquals("false", call("requirements_capture_removePersonas_internal", app, List.of("A")));
    assertEquals("false", call("requirements_capture_resetPersonas_internal", app));
    call("requirements_capture_addPersonas_internal", app,
        List.of(persona("A", "a"), persona("B", "b"), persona("C", "c"), persona("D", "d")));
    assertEquals("true", call("requirements_capture_removePersona_internal", app, uuidOf(app, "A")));
    // Removal by name ignores the unknown name "Nobody" and still returns true.
    assertEquals("true", call("requirements_capture_removePersonas_internal", app, List.of("B", "Nobody")));
    assertEquals(Map.of("C", "c[]", "D", "d[]"), personas(app));
    assertEquals("true", call("requirements_capture_resetPersonas_internal", app));
    assertEquals(Map.of(), personas(app));
  }

  @Test
  void modifyPersonasRenamesThePersonaAndItsReferences() {
    String app = newApp();
    String plan = list(activity("a1", "A", action("x1", "X", "Manager"), action("x2", "Y", "Clerk")));
    Map<String, Object> rename = Map.of("old-persona", Map.of("name", "Manager"), "new-persona", persona("Boss", "Runs it"));
    Map<String, Object> unknown = Map.of("old-persona", Map.of("name", "Nobody"), "new-persona", persona("N", "n"));
    // Before any persona is stored, modifyPersonas hands back the plan text unchanged.
    assertEquals(plan, json("requirements_capture_modifyPersonas_internal", app, List.of(rename), plan)
        .getAsJsonObject().get("value").getAsString());
    call("requirements_capture_addPersonas_internal", app, List.of(persona("Manager", "Approves"), persona("Clerk", "Ships")));
    // Once Manager is stored, the rename applies to both the plan and the stored persona, and the
    // entry for the unknown Nobody changes nothing.
    JsonObject model = json("requirements_capture_modifyPersonas_internal", app, List.of(rename, unknown), plan).getAsJsonObject();
    assertEquals(plan.replace("\"Manager\"", "\"Boss\""), model.get("value").getAsString());
    assertEquals(Map.of("Boss", "Runs it[]", "Clerk", "Ships[]"), personas(app));
  }

  @Test
  void updateReferencedPersonaRenamesOnlyExactPersonasOfActionsUnderActivitiesAndSteps() {
    // Actions inside activities and steps, and the top-level action x5, are renamed. The activity
    // named Manager, the lower-case manager, and both the persona argument of rule!other and the
    // action nested in it keep their text.
    String plan = list(
        activity("a1", "Manager", action("x1", "X", "Manager"), step("s1", "S", action("x2", "Y", "Manager"),
            action("x3", "Z", "manager"))),
        "rule!other(persona: \"Manager\", inner: " + action("x4", "W", "Manager") + ")",
        action("x5", "V", "Manager"));
    String renamed = list(
        activity("a1", "Manager", action("x1", "X", "Boss"), step("s1", "S", action("x2", "Y", "Boss"),
            action("x3", "Z", "manager"))),
        "rule!other(persona: \"Manager\", inner: " + action("x4", "W", "Manager") + ")",
        action("x5", "V", "Boss"));
    JsonObject model = json("requirements_capture_updateReferencedPersona_internal", plan, "Manager", "Boss").getAsJsonObject();
    assertEquals(renamed, model.get("value").getAsString());
    assertNotNull(model.get("children"));
    // The returned model object can be passed back in place of plan text, here to rename Boss to
    // Chief.
    JsonObject again = json("requirements_capture_updateReferencedPersona_internal", model, "Boss", "Chief").getAsJsonObject();
    assertEquals(renamed.replace("\"Boss\"", "\"Chief\""), again.get("value").getAsString());
  }
}
