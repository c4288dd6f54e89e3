/*
 * Calls the plan functions through the host by name and checks their text or parsed JSON replies.
 * Most tests share the PLAN fixture. Save and load work on the app created by newApp, so a later
 * save replaces an earlier one for that app. Failures are checked as replies that begin with
 * "ERROR:", either by exact text or by prefix.
 */
package com.torneno.requirementscapture.functions;

import static com.torneno.requirementscapture.HostSupport.call;
import static com.torneno.requirementscapture.HostSupport.json;
import static com.torneno.requirementscapture.HostSupport.newApp;
import static com.torneno.requirementscapture.TestPlans.action;
import static com.torneno.requirementscapture.TestPlans.activity;
import static com.torneno.requirementscapture.TestPlans.list;
import static com.torneno.requirementscapture.TestPlans.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.exprdesigner.ParseModelUtils;

import org.junit.jupiter.api.Test;

class PlanFunctionsTest {
  /**
   * Activity a1 holds step s1, which holds action x1 for Manager, and then action x2 directly.
   * Activity a2 has no children, so it is the only id the findIdsByType test expects under
   * EMPTY_ACTIVITY_IDS.
   */
  private static final String PLAN = list(
      activity("a1", "Order", step("s1", "Pick", action("x1", "Approve", "Manager")), action("x2", "Ship", "Clerk")),
      activity("a2", "Empty"));

  /**
   * Expected JSON is parsed so that comparisons use JsonElement equality. This ignores whitespace
   * and the order of object keys, but arrays must still match in order.
   */
  private static JsonElement parsed(String text) {
    return JsonParser.parseString(text);
  }

  @Test
  void saveUpdatesTheStoredPlanAndLoadReadsIt() {
    String app = newApp();
    assertEquals("true", call("saveRequirements", app, PLAN, "EDITING"));
    String other = list(activity("a9", "Other"));
    // The second save, with a different plan and status NEW, replaces the first one.
    assertEquals("true", call("saveRequirements", app, other, "NEW"));
    // An expression that cannot be parsed gives an ERROR reply. The load below still returns the
    // second plan, so this failed save did not overwrite it.
    assertTrue(call("saveRequirements", app, "{rule!x(", "EDITING").startsWith("ERROR: Cannot parse the expression"));
    JsonObject loaded = json("loadRequirements", app).getAsJsonObject();
    assertEquals(other, loaded.get("expression").getAsString());
    assertEquals("NEW", loaded.get("status").getAsString());
  }

  @Test
  void planStatusesNameEveryStatus() {
    // Each status name maps to itself.
    assertEquals(parsed("{\"NEW\":\"NEW\",\"EDITING\":\"EDITING\"}"), json("getPlanStatuses"));
  }

  @Test
  void validateParseModelAcceptsAValidPlanAndIssuesTheFirstFault() {
    assertEquals("true", call("requirements_capture_validateParseModel_internal", PLAN));
    // The cast passes a single null argument rather than a null varargs array. A null plan is
    // accepted as valid.
    assertEquals("true", call("requirements_capture_validateParseModel_internal", (Object) null));
    // The error text has the form "ERROR: $$$" code, "|||", message, "|||", function name,
    // "|||$$$". The replace removes the step's id so that this fault is triggered.
    assertEquals("ERROR: $$$STRUCTURE_INVALID_STEP_MISSING_ID|||Step has no \"id\" property"
        + "|||requirements_capture_validateParseModel_internal|||$$$",
        call("requirements_capture_validateParseModel_internal",
            list(activity("a1", "A", step("s1", "S").replace("id: \"s1\", ", "")))));
  }

  @Test
  void findIdsByTypeListsIdsOfEachKind() {
    assertEquals(parsed("{\"ACTIVITY_IDS\":[\"a1\",\"a2\"],\"STEP_IDS\":[\"s1\"],\"ACTION_IDS\":[\"x1\",\"x2\"],"
        + "\"EMPTY_ACTIVITY_IDS\":[\"a2\"]}"), json("findIdsByType", PLAN));
    // A null plan gives all four lists empty rather than an error.
    assertEquals(parsed("{\"ACTIVITY_IDS\":[],\"STEP_IDS\":[],\"ACTION_IDS\":[],\"EMPTY_ACTIVITY_IDS\":[]}"),
        json("findIdsByType", (Object) null));
  }

  @Test
  void findPathByIdGivesThePathOfTheNodeWithTheId() {
    // Path indexes are 1-based. Activity a1 is top-level item 1, s1 is item 1 of its
    // stepsOrActions, and x1 is item 1 of the step's actions. Activity a2 gives [2], and an
    // unknown id gives JSON null.
    assertEquals(parsed("[1,\"stepsOrActions\",1,\"actions\",1]"),
        json("requirements_capture_findPathById_internal", "x1", PLAN));
    assertEquals(parsed("[2]"), json("requirements_capture_findPathById_internal", "a2", PLAN));
    assertEquals("null", call("requirements_capture_findPathById_internal", "zz", PLAN));
  }

  @Test
  void findAllIdsListsRuleInputIdsOfAParseModelDepthFirst() {
    // This function takes a parse model built from the text, not the text itself. The ids come
    // back as their source text, with the quote characters included, in the order a1, s1, x1, x2,
    // a2.
    JsonElement parseModel = parsed(ParseModelUtils.getParseModelFromExpression(PLAN).toValue().toJson());
    assertEquals(parsed("[\"\\\"a1\\\"\",\"\\\"s1\\\"\",\"\\\"x1\\\"\",\"\\\"x2\\\"\",\"\\\"a2\\\"\"]"),
        json("requirements_capture_findAllIds_internal", parseModel));
    // Raw expression text is rejected with a cast error.
    assertTrue(call("requirements_capture_findAllIds_internal", PLAN).startsWith("ERROR: Cannot cast"));
  }

  @Test
  void requirementsToMapTurnsThePlanIntoTypedMaps() {
    // Each node becomes an object with a requirementType, and its children stay under the
    // stepsOrActions key.
    JsonElement map = json("requirements_capture_requirementsToMap_internal", list(activity("a1", "Order",
        action("x1", "Approve", "Manager"))));
    JsonObject activity = map.getAsJsonArray().get(0).getAsJsonObject();
    assertEquals("ACTIVITY", activity.get("requirementType").getAsString());
    assertEquals("Order", activity.get("name").getAsString());
    JsonObject action = activity.getAsJsonArray("stepsOrActions").get(0).getAsJsonObject();
    assertEquals("ACTION", action.get("requirementType").getAsString());
    assertEquals("Manager", action.get("persona").getAsString());
    // Null input gives an empty object. A rule name with no known object type gives an error that
    // names it.
    assertEquals(parsed("{}"), json("requirements_capture_requirementsToMap_internal", (Object) null));
    assertEquals("ERROR: No object type found for parse model name: other",
        call("requirements_capture_requirementsToMap_internal", "{rule!other(id: \"z\")}"));
  }

  @Test
  void lockTakesTheThreeLocksOfTheApplication() {
    String app = newApp();
    // The reply wraps the lock in "#v". The three lock names share the app id and differ only in
    // their "rc." prefixes.
    JsonObject lock = json("requirements_capture_lock", app).getAsJsonObject().getAsJsonObject("#v");
    assertEquals("rc." + app, lock.get("name").getAsString());
    assertEquals("rc.sourceUuid." + app, lock.get("sourceUuidName").getAsString());
    assertEquals("rc.metric." + app, lock.get("metricName").getAsString());
    assertEquals("designer", lock.get("lockedBy").getAsString());
  }

  @Test
  void extractImproperJsonPullsTheObjectOutOfAFencedReplyAndDropsInvalidJson() {
    // The fenced json block is taken out of the surrounding prose and written back in compact
    // form.
    String reply = "Done.\n```json\n{\"message\": \"Added\", \"updates\": [1]}\n```\nAnything else?";
    assertEquals("{\"message\":\"Added\",\"updates\":[1]}",
        json("requirements_capture_extractImproperJson_internal", reply).getAsString());
    // A trailing comma is tolerated. The missing message and updates keys are filled with "action
    // completed" and an empty array.
    assertEquals("{\"a\":1,\"message\":\"action completed\",\"updates\":[]}",
        json("requirements_capture_extractImproperJson_internal", "Result: {\"a\": 1,}").getAsString());
    // Text without a complete object gives JSON null.
    assertEquals("null", call("requirements_capture_extractImproperJson_internal", "no json {here"));
  }
}
