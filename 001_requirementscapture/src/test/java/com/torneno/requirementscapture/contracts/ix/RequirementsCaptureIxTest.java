/*
 * Round-trips plans and personas through export, import and delete via the host. It also imports
 * payloads built by TestPlans.export for versions 1.0 to 5.0 and an unknown one, checking the
 * status, plan text and personas each import leaves. The helpers load and personas flatten results
 * into a string and a name-sorted map, so a whole state compares in one assertion.
 */
package com.torneno.requirementscapture.contracts.ix;

import static com.torneno.requirementscapture.HostSupport.call;
import static com.torneno.requirementscapture.HostSupport.json;
import static com.torneno.requirementscapture.HostSupport.newApp;
import static com.torneno.requirementscapture.TestPlans.action;
import static com.torneno.requirementscapture.TestPlans.activity;
import static com.torneno.requirementscapture.TestPlans.export;
import static com.torneno.requirementscapture.TestPlans.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RequirementsCaptureIxTest {
  /**
   * One activity holding one action whose persona is Manager; the same text is expected back after
   * each import.
   */
  private static final String PLAN = list(activity("a1", "Order", action("x1", "Approve", "Manager")));

  /**
   * Gives "status expression", e.g. "NEW " followed by the plan, or just "NEW " for an application
   * with nothing saved.
   */
  private static String load(String app) {
    JsonObject loaded = json("loadRequirements", app).getAsJsonObject();
    return loaded.get("status").getAsString() + " " + loaded.get("expression").getAsString();
  }

  /** Name, description and group uuids of each persona of the plan. */
  private static Map<String, String> personas(String app) {
    Map<String, String> byName = new TreeMap<>();
    for (JsonElement p : json("requirements_capture_getPlanPersonas_internal", app).getAsJsonArray()) {
      JsonObject persona = p.getAsJsonObject();
      StringBuilder groups = new StringBuilder();
      persona.getAsJsonArray("designObjectRefs").forEach(r -> groups.append(r.getAsJsonObject().get("designObjectUuid").getAsString()));
      byName.put(persona.get("name").getAsString(),
          (persona.has("description") ? persona.get("description").getAsString() : "-") + "[" + groups + "]");
    }
    return byName;
  }

  @Test
  void exportImportsBackWithPersonasAndGroups() {
    String app = newApp();
    // Exporting before anything is saved returns an empty JSON string rather than an error.
    assertEquals("\"\"", call("exportRequirements", app));
    call("saveRequirements", app, PLAN, "NEW");
    // The groups given here come back as designObjectRefs, which personas() reads.
    call("requirements_capture_savePersonas_internal", app, List.of(
        Map.of("uuid", "", "name", "Manager", "description", "Approves", "groups", List.of("g1", "g2")),
        Map.of("uuid", "", "name", "Clerk", "description", "Ships", "groups", List.of("g3"))));
    // The export is taken with the plan and both personas in place; the changes below (new plan,
    // Clerk removed, Other added) must all be undone by importing it.
    String exported = json("exportRequirements", app).getAsString();
    call("saveRequirements", app, "{}", "EDITING");
    call("requirements_capture_removePersonas_internal", app, List.of("Clerk"));
    call("requirements_capture_savePersonas_internal", app, List.of(
        Map.of("uuid", "", "name", "Other", "description", "o", "groups", List.of("g9"))));
    // A successful import returns null; the persona set is replaced as a whole, so Other is gone
    // and Clerk is back.
    assertEquals("null", call("importRequirements", app, exported));
    assertEquals("NEW " + PLAN, load(app));
    assertEquals(Map.of("Clerk", "Ships[g3]", "Manager", "Approves[g1g2]"), personas(app));
    // The same payload imports into a different application, which then gets the same personas.
    String other = newApp();
    call("saveRequirements", other, "{}", "EDITING");
    call("importRequirements", other, exported);
    assertEquals(Map.of("Clerk", "Ships[g3]", "Manager", "Approves[g1g2]"), personas(other));
    String fresh = newApp();
    call("importRequirements", fresh, exported);
    assertEquals("NEW " + PLAN, load(fresh));
    // Removing Clerk from the other application leaves the first application's personas unchanged,
    // so each import holds its own personas.
    call("requirements_capture_removePersonas_internal", other, List.of("Clerk"));
    assertEquals(Map.of("Clerk", "Ships[g3]", "Manager", "Approves[g1g2]"), personas(app));
    // Text that is not base64 fails while decoding, and the decoder's message reaches the caller
    // as an error line.
    assertTrue(call("importRequirements", app, "not base64!").startsWith("ERROR: Illegal base64 character"));
  }

  @Test
  void deleteRemovesTheCaptureAndItsPersonasOnlyWhenAllowed() {
    String app = newApp();
    call("saveRequirements", app, PLAN, "NEW");
    call("requirements_capture_addPersonas_internal", app, List.of(Map.of("name", "Manager", "description", "m")));
    // With false, the call returns null but keeps the plan; with true, the plan goes, the
    // application loads like a new one, and its personas list is empty.
    assertEquals("null", call("deleteRequirements", app, false));
    assertEquals("NEW " + PLAN, load(app));
    assertEquals("null", call("deleteRequirements", app, true));
    assertEquals("NEW ", load(app));
    assertEquals("[]", call("requirements_capture_getPlanPersonas_internal", app));
  }

  @Test
  void olderVersionsOfTheSerializerImport() {
    // Version 1.0 carries personas as bare names; they import without a description or groups, and
    // the status becomes EDITING.
    String v1 = newApp();
    call("importRequirements", v1, export("1.0", Map.of("applicationUuid", v1, "requirementsCaptureString", PLAN,
        "personas", List.of("Manager", "Clerk"))));
    assertEquals("EDITING " + PLAN, load(v1));
    assertEquals(Map.of("Clerk", "-[]", "Manager", "-[]"), personas(v1));
    // A plan text that is not a complete expression is stored as "{}" rather than failing the
    // import.
    String v1Broken = newApp();
    call("importRequirements", v1Broken, export("1.0", Map.of("applicationUuid", v1Broken,
        "requirementsCaptureString", "{rule!x(", "personas", List.of())));
    assertEquals("EDITING {}", load(v1Broken));

    // Version 2.0 has no personas field, so the import succeeds with none.
    String v2 = newApp();
    assertEquals("null", call("importRequirements", v2, export("2.0", Map.of("applicationUuid", v2, "requirementsCaptureString", PLAN))));
    assertEquals("EDITING " + PLAN, load(v2));
    assertEquals(Map.of(), personas(v2));

    // Version 3.0 reads the status: it defaults to EDITING when absent, and an unknown name fails
    // the enum lookup and saves nothing, as the later "NEW " load shows.
    String v3 = newApp();
    call("importRequirements", v3, export("3.0", Map.of("applicationUuid", v3, "requirementsCaptureString", PLAN,
        "status", "NEW", "personas", List.of("P1"))));
    assertEquals("NEW " + PLAN, load(v3));
    assertEquals(Map.of("P1", "-[]"), personas(v3));
    String v3Default = newApp();
    call("importRequirements", v3Default, export("3.0", Map.of("applicationUuid", v3Default, "requirementsCaptureString", PLAN)));
    assertEquals("EDITING " + PLAN, load(v3Default));
    String v3Unknown = newApp();
    assertEquals("ERROR: No enum constant com.torneno.requirementscapture.contracts.RequirementsCapture.Status.DONE",
        call("importRequirements", v3Unknown, export("3.0", Map.of("applicationUuid", v3Unknown,
            "requirementsCaptureString", PLAN, "status", "DONE"))));
    assertEquals("NEW ", load(v3Unknown));

    // Version 4.0 carries full persona maps, whose design object uuids appear as the groups.
    String v4 = newApp();
    call("importRequirements", v4, export("4.0", Map.of("applicationUuid", v4, "requirementsCaptureString", PLAN, "status", "NEW",
        "personas", List.of(Map.of("uuid", UUID.randomUUID().toString(), "name", "Boss", "description", "b",
            "designObjectRefs", List.of(Map.of("designObjectUuid", "g7", "designObjectQName", "G")))))));
    assertEquals("NEW " + PLAN, load(v4));
    assertEquals(Map.of("Boss", "b[g7]"), personas(v4));

    // Version 5.0 accepts an empty dataModels list next to the plan.
    String v5 = newApp();
    call("importRequirements", v5, export("5.0", Map.of("applicationUuid", v5, "requirementsCaptureString", PLAN, "dataModels", List.of())));
    assertEquals("EDITING " + PLAN, load(v5));

    // An unknown version returns null yet imports nothing, so the application still loads as new.
    String unknown = newApp();
    assertEquals("null", call("importRequirements", unknown, export("9.0", Map.of("applicationUuid", unknown))));
    assertEquals("NEW ", load(unknown));
  }
}
