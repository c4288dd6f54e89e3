/*
 * Checks how the YAML sanitizer quotes values and which component definitions count as holding
 * nested fields.
 */
package com.torneno.requirementscapture.uxdesign.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;

import java.util.List;

import org.junit.jupiter.api.Test;

class UxDesignFunctionsServiceImplTest {
  @Test
  void sanitizeYamlStringQuotesValuesYamlWouldRetypeOrMisread() {
    // The input uses CRLF and the output LF with a trailing newline. Times, yes, leading-zero
    // numbers, decimals, flow lists, commas and inner colons are quoted, with inner quotes
    // escaped. Yes, the integer 10, single-quoted text and lines starting with | stay as written,
    // and extra spaces after a key shrink to one.
    String raw = String.join("\r\n", "screens:", "  time: 10:30", "  flag: yes", "  Flag: Yes", "  zip: 0123", "  price: 1.50",
        "  count: 10", "  tags: [a, b]", "  say: x, \"y\"", "  done: 'ok: yes'", "  name:    Bob", "  - label: a: b", "", "  | keep: on");
    assertEquals(String.join("\n", "screens:", "  time: \"10:30\"", "  flag: \"yes\"", "  Flag: Yes", "  zip: \"0123\"",
        "  price: \"1.50\"", "  count: 10", "  tags: \"[a, b]\"", "  say: \"x, \\\"y\\\"\"", "  done: 'ok: yes'", "  name: Bob",
        "  - label: \"a: b\"", "", "  | keep: on", ""), new UxDesignFunctionsServiceImpl().sanitizeYamlString(raw));
  }

  private static String definition(String fieldType, String configuration) {
    // Wraps a configuration as a typed component definition, replacing every %T with the field
    // type, including inside nested fields.
    return "{\"#t\":\"UXPlanComponentDefinition\",\"#v\":{\"id\":\"x\",\"configuration\":" + configuration.replace("%T", fieldType) + "}}";
  }

  @Test
  void complexComponentsAreThoseWithANestedFieldAtAnyDepth() {
    String field = "{\"f\":{\"#t\":\"UXPlanFieldDefinition\",\"#v\":{\"key\":\"f\",\"type\":\"%T\"}}}";
    String deep = "{\"g\":{\"#t\":\"UXPlanFieldDefinition\",\"#v\":{\"key\":\"g\",\"type\":\"TEXT\",\"configuration\":" + field + "}}}";
    ImmutableDictionary registry = Type.MAP.fromJson("{"
        + "\"nested\":" + definition("NESTED", field) + ","
        + "\"deep\":" + definition("NESTED", deep) + ","
        + "\"lowercase\":" + definition("nested", field) + ","
        + "\"flat\":" + definition("TEXT", deep) + ","
        + "\"text\":\"not a definition\","
        + "\"noMap\":" + definition("NESTED", "\"NESTED\"") + "}").getValue();
    // lowercase fails because the type match is case-sensitive, flat because the %T inside deep
    // also becomes TEXT, noMap because its configuration is a string, and text because it is not a
    // definition. deep counts through its second-level field.
    assertEquals(List.of("nested", "deep"), UxDesignFunctionsServiceImpl.getComplexComponentNames(registry));
  }
}
