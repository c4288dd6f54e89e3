/*
 * Contract for turning LLM output into a UX plan map value, given screen and component registries,
 * and for sanitizing YAML plan text.
 */
package com.torneno.requirementscapture.contracts.uxdesign;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public interface UxDesignFunctionsService {

    Value<Map> deserializeUxPlanFromLlm(String llmOutput, ImmutableDictionary screenRegistry, ImmutableDictionary componentRegistry);

    String sanitizeYamlString(String plan);
}
