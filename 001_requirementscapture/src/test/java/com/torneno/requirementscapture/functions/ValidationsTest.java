/*
 * Runs validateParseModel over a table of plans, one for each structural fault. It checks the
 * error code and message each plan produces, or "true" for plans that are valid. validate reduces
 * the raw error reply to "CODE: message" so that the table stays readable.
 */
package com.torneno.requirementscapture.functions;

import static com.torneno.requirementscapture.HostSupport.call;
import static com.torneno.requirementscapture.TestPlans.action;
import static com.torneno.requirementscapture.TestPlans.activity;
import static com.torneno.requirementscapture.TestPlans.list;
import static com.torneno.requirementscapture.TestPlans.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ValidationsTest {
  private static final String ACTIVITY = "rule!expd_discopod_requirements_datamodel_activity";
  private static final String STEP = "rule!expd_discopod_requirements_datamodel_step";

  /** The code and text of the issued error, or "true" when the plan is valid. */
  private static String validate(String plan) {
    String out = call("requirements_capture_validateParseModel_internal", plan);
    // Example: "ERROR: $$$STRUCTURE_INVALID_STEP_MISSING_ID|||Step has no ..." is split on "|||".
    // The first piece, minus its 10 leading characters "ERROR: $$$", is the code, and the second
    // piece is the message. Other replies are returned unchanged.
    return out.startsWith("ERROR: $$$") ? out.split("\\|\\|\\|")[0].substring(10) + ": " + out.split("\\|\\|\\|")[1] : out;
  }

  @Test
  void eachStructuralFaultGivesItsCode() {
    Map<String, String> expected = new LinkedHashMap<>();
    expected.put("{}", "true");
    // The table expects a parameterless rule!other() after a valid activity to pass, while a
    // top-level rule!other with an id is rejected further down.
    expected.put(list(activity("a1", "A", step("s1", "S", action("x1", "X", "P"))), "rule!other()"), "true");
    // A null stepsOrActions is treated like having no children.
    expected.put(list(activity("a1", "A").replace("stepsOrActions: {}", "stepsOrActions: null")), "true");
    // An activity that is not wrapped in a list is rejected, and the message names the kind that
    // was found instead.
    expected.put(ACTIVITY + "(id: \"a1\")", "STRUCTURE_IS_NOT_LIST: Requirements must be a list at the top level;"
        + " instead found keyworded");
    expected.put("{rule!other(id: \"a1\")}", "STRUCTURE_INVALID_TOP_LEVEL_RULE: Invalid rule at top level of requirements: other");
    expected.put("{" + ACTIVITY + "()}", "STRUCTURE_INVALID_ACTIVITY_MISSING_PARAMETERS: Activity has no parameters");
    // An absent id and an id of null share one code. Only the absent case adds the word "property"
    // to the message, as the action cases below show too.
    expected.put("{" + ACTIVITY + "(name: \"A\")}", "STRUCTURE_INVALID_ACTIVITY_MISSING_ID: Activity has no \"id\" property");
    expected.put("{" + ACTIVITY + "(id: null)}", "STRUCTURE_INVALID_ACTIVITY_MISSING_ID: Activity has no \"id\"");
    expected.put(list(activity("a1", "A", activity("a2", "B"))),
        "STRUCTURE_INVALID_ACTIVITY_INSIDE_ACTIVITY: Activity is nested inside activity");
    expected.put(list(activity("a1", "A", "rule!other(id: \"o\")")),
        "STRUCTURE_INVALID_ACTIVITY_CHILD: Unexpected child under activity: other");
    expected.put(list(activity("a1", "A", STEP + "(name: \"S\")")), "STRUCTURE_INVALID_STEP_MISSING_ID: Step has no \"id\" property");
    expected.put(list(activity("a1", "A", step("s1", "S", step("s2", "T")))),
        "STRUCTURE_INVALID_STEP_INSIDE_STEP: Step is nested inside step");
    expected.put(list(activity("a1", "A", step("s1", "S", activity("a2", "B")))),
        "STRUCTURE_INVALID_ACTIVITY_INSIDE_STEP: Activity is nested inside step");
    expected.put(list(activity("a1", "A", step("s1", "S", "rule!other(id: \"o\")"))),
        "STRUCTURE_INVALID_STEP_CHILD: Unexpected child under step: other");
    expected.put(list(activity("a1", "A", step("s1", "S", action("x1", "X", "P").replace("id: \"x1\"", "id: null")))),
        "STRUCTURE_INVALID_ACTION_MISSING_ID: Action has no \"id\"");
    // The first action lacks its id, so the valid action after it makes no difference.
    expected.put(list(activity("a1", "A", action("x1", "X", "P").replace("id: \"x1\", ", ""), action("x2", "Y", "P"))),
        "STRUCTURE_INVALID_ACTION_MISSING_ID: Action has no \"id\" property");
    // The plan is passed as the assertion message so that a failure shows which entry broke.
    expected.forEach((plan, result) -> assertEquals(result, validate(plan), plan));
  }
}
