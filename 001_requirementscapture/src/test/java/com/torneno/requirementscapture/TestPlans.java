/*
 * Builds plan expressions as strings of rule! calls nested in braces: an activity holds steps or
 * actions, and a step holds actions. It also builds base64 export payloads, so import and persona
 * tests can write plans and serializer versions in a few lines.
 */
package com.torneno.requirementscapture;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/** Requirements plans written as the designer writes them, and export payloads of a given version. */
public final class TestPlans {
  private static final Gson GSON = new Gson();

  private TestPlans() {
  }

  public static String activity(String id, String name, String... stepsOrActions) {
    return "rule!expd_discopod_requirements_datamodel_activity(id: " + q(id) + ", name: " + q(name)
        + ", description: \"d\", stepsOrActions: " + list(stepsOrActions) + ")";
  }

  public static String step(String id, String name, String... actions) {
    return "rule!expd_discopod_requirements_datamodel_step(id: " + q(id) + ", name: " + q(name)
        + ", description: \"d\", stepType: \"USER\", actions: " + list(actions) + ")";
  }

  public static String action(String id, String name, String persona) {
    return "rule!expd_discopod_requirements_datamodel_action(id: " + q(id) + ", name: " + q(name)
        + ", description: \"d\", persona: " + q(persona) + ", actionType: \"CREATE\", designObjects: {})";
  }

  public static String list(String... items) {
    return "{" + String.join(", ", items) + "}";
  }

  /** The base64 export string of a payload of this version with this content. */
  public static String export(String version, Map<String, ?> content) {
    // The content is JSON-encoded first and then stored as a string inside the outer JSON, so the
    // payload is JSON within JSON before the base64 step.
    String wrapper = GSON.toJson(Map.of("version", version, "content", GSON.toJson(content)));
    return Base64.getEncoder().encodeToString(wrapper.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Wraps text in double quotes without escaping, so an argument that contains a quote would break
   * the expression.
   */
  private static String q(String text) {
    return "\"" + text + "\"";
  }
}
