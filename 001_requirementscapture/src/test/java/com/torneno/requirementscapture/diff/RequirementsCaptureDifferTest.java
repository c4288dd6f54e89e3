/*
 * Checks diffRequirements, which compares an application's stored plan with an exported plan and
 * reports differences in personas, status, activity order and fields of individual nodes. stored
 * saves a two-activity plan in EDITING status with one persona, and export wraps another plan into
 * an export document. Each difference is a pair of left (stored) and right (exported) values, with
 * string values JSON-quoted inside the pair.
 */
package com.torneno.requirementscapture.diff;

import static com.torneno.requirementscapture.HostSupport.call;
import static com.torneno.requirementscapture.HostSupport.json;
import static com.torneno.requirementscapture.HostSupport.newApp;
import static com.torneno.requirementscapture.TestPlans.action;
import static com.torneno.requirementscapture.TestPlans.activity;
import static com.torneno.requirementscapture.TestPlans.export;
import static com.torneno.requirementscapture.TestPlans.list;
import static com.torneno.requirementscapture.TestPlans.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class RequirementsCaptureDifferTest {
  /**
   * Replaces the empty designObjects of action x1 with a single g1/GROUP entry.
   */
  private static final String GROUPS = "designObjects: {{\"g1\", \"GROUP\"}}";

  private static String stored(String app) {
    String plan = list(
        activity("a1", "Order", step("s1", "Pick", action("x1", "Approve", "Manager").replace("designObjects: {}", GROUPS)),
            action("x2", "Ship", "Clerk")),
        activity("a2", "Bill"));
    call("saveRequirements", app, plan, "EDITING");
    call("requirements_capture_addPersonas_internal", app, List.of(Map.of("name", "Manager", "description", "m")));
    return plan;
  }

  /** The node differences by node id: each field with its left and right value. */
  private static Map<String, String> nodeDiffs(JsonObject diff) {
    // Keys nodes by id in a TreeMap and turns each diffFields object into a name-sorted string, so
    // a whole diff compares as one fixed map.
    Map<String, String> byId = new TreeMap<>();
    for (JsonElement node : diff.getAsJsonArray("nodeDiffs")) {
      byId.put(node.getAsJsonObject().get("id").getAsString(),
          new TreeMap<>(node.getAsJsonObject().getAsJsonObject("diffFields").asMap()).toString());
    }
    return byId;
  }

  @Test
  void aPlanDiffsEquallyWithItsOwnExportAndNotWithAnotherApplications() {
    String app = newApp();
    stored(app);
    // The export comes back as a JSON string, which is passed back unchanged. When the plans are
    // equal, all four parts are null or empty.
    JsonObject diff = json("diffRequirements", app, json("exportRequirements", app).getAsString()).getAsJsonObject();
    assertEquals(JsonParser.parseString("{\"personaDiff\":null,\"activityIdsDiff\":null,\"nodeDiffs\":[],\"statusDiff\":null}"), diff);
    // An export that belongs to another application is refused as not comparable.
    assertEquals("ERROR: Not comparable", call("diffRequirements", app,
        export("4.0", Map.of("applicationUuid", newApp(), "requirementsCaptureString", "{}", "status", "NEW"))));
  }

  @Test
  void personaStatusActivityIdAndNodeDifferences() {
    String app = newApp();
    String plan = stored(app);
    // Swaps the two activities, reverses the g1/GROUP pair in x1, renames x2 and gives it another
    // persona, and adds a new action x3.
    String other = list(
        activity("a2", "Bill"),
        activity("a1", "Order", step("s1", "Pick", action("x1", "Approve", "Manager").replace("designObjects: {}",
            "designObjects: {{\"GROUP\", \"g1\"}}")), action("x2", "Send", "Courier"), action("x3", "New", "Manager")));
    JsonObject diff = json("diffRequirements", app, export("4.0", Map.of("applicationUuid", app, "requirementsCaptureString",
        other, "status", "NEW", "personas", List.of(Map.of("name", "Manager", "description", "changed"))))).getAsJsonObject();
    // The stored status comes first and the exported status second.
    assertEquals(JsonParser.parseString("[\"EDITING\",\"NEW\"]"), diff.get("statusDiff"));
    // The activity ids appear as JSON-quoted strings: stored order a1, a2 against exported order
    // a2, a1.
    assertEquals(JsonParser.parseString("[[\"\\\"a1\\\"\",\"\\\"a2\\\"\"],[\"\\\"a2\\\"\",\"\\\"a1\\\"\"]]"),
        diff.get("activityIdsDiff"));
    // Index 0 holds the stored personas and index 1 the exported ones, so the description changes
    // from "m" to "changed".
    assertEquals("m", diff.getAsJsonArray("personaDiff").get(0).getAsJsonArray().get(0).getAsJsonObject()
        .get("description").getAsString());
    assertEquals("changed", diff.getAsJsonArray("personaDiff").get(1).getAsJsonArray().get(0).getAsJsonObject()
        .get("description").getAsString());
    // Only a1, x2 and x3 differ. a1's child list gains x3, x2 changes name and persona, and x3 has
    // null on every left field. Neither x1's reversed pair nor the moved a2 gives a node diff.
    assertEquals(Map.of(
        "\"a1\"", "{stepsOrActions=[[\"\\\"s1\\\"\",\"\\\"x2\\\"\"],[\"\\\"s1\\\"\",\"\\\"x2\\\"\",\"\\\"x3\\\"\"]]}",
        "\"x2\"", "{name=[\"\\\"Ship\\\"\",\"\\\"Send\\\"\"], persona=[\"\\\"Clerk\\\"\",\"\\\"Courier\\\"\"]}",
        "\"x3\"", "{actionType=[null,\"\\\"CREATE\\\"\"], description=[null,\"\\\"d\\\"\"], designObjects=[null,[]],"
            + " name=[null,\"\\\"New\\\"\"], persona=[null,\"\\\"Manager\\\"\"]}"), nodeDiffs(diff));
    // Confirms that the replace in stored took effect, so the stored x1 really holds the original
    // g1, GROUP order.
    assertTrue(plan.contains("\"g1\", \"GROUP\""));
  }
}
