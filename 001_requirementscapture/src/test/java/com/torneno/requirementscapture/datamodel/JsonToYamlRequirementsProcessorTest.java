/*
 * Checks that JsonToYamlRequirementsProcessor turns a plan's JSON activities into YAML. Steps are
 * written before top-level actions, blank names and descriptions are left out, and an unknown
 * requirementType raises Gson's JsonParseException.
 */
package com.torneno.requirementscapture.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParseException;

import org.junit.jupiter.api.Test;

class JsonToYamlRequirementsProcessorTest {
  @Test
  void activitiesBecomeYamlWithStepsBeforeActionsAndBlankNamesLeftOut() {
    String json = """
        [{"requirementType": "ACTIVITY", "name": "Orders", "description": "Take orders", "stepsOrActions": [
          {"requirementType": "ACTION", "name": "Approve", "persona": "Manager", "actionType": "UPDATE", "description": " "},
          {"requirementType": "STEP", "name": "Place", "actions": [
            {"requirementType": "ACTION", "name": "Create order", "persona": "Clerk", "actionType": "CREATE", "description": "New one"}]},
          {"requirementType": "ACTION", "name": " ", "persona": "Clerk", "actionType": "DELETE"}]},
         {"requirementType": "ACTIVITY", "name": "Reports", "stepsOrActions": []},
         {"requirementType": "ACTIVITY", "name": "", "stepsOrActions": []}]
        """;
    // Although the Approve action comes first in the JSON, the Place step is written first.
    // Approve loses its blank description, the blank-named action and the empty-named activity are
    // dropped, and Reports has no steps or actions keys.
    assertEquals("""
        - name: Orders
          description: Take orders
          steps:
          - name: Place
            actions:
            - persona: Clerk
              type: CREATE
              name: Create order
              description: New one
          actions:
          - persona: Manager
            type: UPDATE
            name: Approve
        - name: Reports
        """, new JsonToYamlRequirementsProcessor().processRequirements(json));
  }

  @Test
  void unknownRequirementTypeIsRefused() {
    // TASK is not one of the known requirement types, so parsing stops with an exception.
    assertThrows(JsonParseException.class, () -> new JsonToYamlRequirementsProcessor().processRequirements(
        "[{\"name\": \"A\", \"stepsOrActions\": [{\"requirementType\": \"TASK\", \"name\": \"x\"}]}]"));
  }
}
