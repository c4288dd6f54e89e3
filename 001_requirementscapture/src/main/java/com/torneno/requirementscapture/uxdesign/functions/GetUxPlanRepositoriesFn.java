/*
 * Expression function that renders the UX plan registries as indented text for a language-model
 * prompt. eval reads only the first map of its single list argument and classifies each entry by
 * the name of its runtime type. Component definitions are written into one buffer and screen
 * definitions into another, and entries of any other type are dropped. buildFinalYaml then joins
 * the two buffers, each under its header only when non-empty. An exception during the loop is
 * logged, and whatever text was built up to that point is still returned.
 */
package com.torneno.requirementscapture.uxdesign.functions;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Iterator;

import org.apache.log4j.Logger;

/** This fn retrieves the Component and Screen Definition repositories and converts them into a formatted String using the following template:
 *
 *  Component Registry:
 *  - Component:
 *    Name: the name of the component
 *    ID: the id of the component
 *    Description: what the component represents
 *    Configuration:
 *      - ...
 *
 *  Screen Registry:
 *  - Screen:
 *    Name: ...
 *    ID: ...
 *    Description: ...
 *    Components:
 *      - ...
 * */
public class GetUxPlanRepositoriesFn extends Function {
    public static final String FN_NAME = "requirements_capture_getUxPlanRepositories_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final Logger LOG = Logger.getLogger(GetUxPlanRepositoriesFn.class);

    // Constants for repeated strings
    private static final String COMPONENT_REGISTRY = "Component Registry:";
    private static final String SCREEN_REGISTRY = "Screen Registry:";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_CONFIGURATION = "configuration";
    private static final String KEY_COMPONENTS = "components";

    private static final String COMPONENT_HEADER = "- Component: ";
    private static final String COMPONENT_NAME = "  Name: ";
    private static final String COMPONENT_ID = "  ID: ";
    private static final String COMPONENT_DESCRIPTION = "  Description: ";
    private static final String COMPONENT_CONFIGURATION = "  Configuration: ";

    private static final String SCREEN_HEADER = "- Screen: ";
    private static final String SCREEN_NAME = "  Name: ";
    private static final String SCREEN_ID = "  ID: ";
    private static final String SCREEN_DESCRIPTION = "  Description: ";
    private static final String SCREEN_COMPONENTS = "  Components: ";

    private static final String NEWLINE = "\n";
    private static final String CONFIG_ENTRY = "    - ";
    private static final String CONFIG_ENTRY_2 = "      - ";
    private static final String CONFIG_ENTRY_3 = "         ";

    private static final String TYPE_UX_PLAN_COMPONENT_DEFINITION = "UXPlanComponentDefinition";
    private static final String TYPE_UX_PLAN_SCREEN_DEFINITION = "UXPlanScreenDefinition";
    private static final String TYPE_UX_PLAN_FIELD_DEFINITION = "UxPlanFieldDefinition";

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public GetUxPlanRepositoriesFn() {
    }

    @Override
    public Value<String> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // Exactly one argument is accepted.
        check(value, 1, 1);

        ImmutableDictionary[] registry = Type.LIST_OF_MAP.castStorage(value[0], context);

        // A null or empty list throws instead of producing empty text.
        if (registry == null || registry.length == 0) {
            throw new IllegalArgumentException("Invalid input: registry must not be empty");
        }

        StringBuilder componentYaml = new StringBuilder();
        StringBuilder screenYaml = new StringBuilder();

        // Only the first map is read; any further maps in the list are ignored.
        ImmutableDictionary registryWrapper = registry[0];
        if (registryWrapper == null || registryWrapper.isEmpty()) {
            throw new IllegalArgumentException("Invalid input: registry contains an empty dictionary");
        }

        try {
            for (String key : registryWrapper.keySet()) {
                Object componentObj = registryWrapper.get(key);
                // Null entries, and entries that do not cast to a map, are skipped without output.
                if (componentObj == null) continue;

                Value componentValue = Value.valueOf(componentObj);
                ImmutableDictionary component = Type.MAP.castStorage(componentValue, DefaultSession.getDefaultSession());
                if (component == null) continue;

                // The type name is compared case-insensitively with the CDT names above, so for
                // example "uxplanscreendefinition" still counts as a screen.
                String type = String.valueOf(Value.valueOf(componentObj).getType());
                // Each field falls back to its default when it is missing or not a string; a
                // numeric id, for example, is printed as "N/A". Screens also fall back to "Unnamed
                // Component".
                String id = getValueAsString(component.get(KEY_ID), "N/A");
                String name = getValueAsString(component.get(KEY_NAME), "Unnamed Component");
                String description = getValueAsString(component.get(KEY_DESCRIPTION), "No description available");

                if (TYPE_UX_PLAN_COMPONENT_DEFINITION.equalsIgnoreCase(type)) {
                    processComponent(componentYaml, name, id, description, component.get(KEY_CONFIGURATION));
                } else if (TYPE_UX_PLAN_SCREEN_DEFINITION.equalsIgnoreCase(type)) {
                    processScreen(screenYaml, name, id, description, component.get(KEY_COMPONENTS));
                }
            }
        } catch (Exception e) {
            LOG.error(String.format("Illegal state encountered: %s", e.getMessage()), e);
        }

        return Type.STRING.valueOf(buildFinalYaml(componentYaml, screenYaml));
    }

    private void processComponent(StringBuilder yamlBuilder, String name, String id, String description, Object configObj) {
        yamlBuilder.append(COMPONENT_HEADER).append(NEWLINE)
                .append(COMPONENT_NAME).append(name).append(NEWLINE)
                .append(COMPONENT_ID).append(id).append(NEWLINE)
                .append(COMPONENT_DESCRIPTION).append(description).append(NEWLINE);

        // The configuration block is written only when the configuration is a map; for any other
        // type the component gets just its name, id and description lines.
        if (configObj != null && Value.valueOf(configObj).getType() == Type.MAP) {
            yamlBuilder.append(COMPONENT_CONFIGURATION).append(NEWLINE);

            ImmutableDictionary configuration = Type.MAP.castStorage(Value.valueOf(configObj), null);
            if (configuration != null && !configuration.isEmpty()) {
                for (int i = 0; i < configuration.size(); i++) {
                    Value config = configuration.getValueAtIndex(i);
                    // Only values whose type is UxPlanFieldDefinition are expanded; other
                    // configuration values add no lines.
                    if (config != null && isValidFieldDefinition(config)) {
                        processConfig(yamlBuilder, config);
                    }
                }
            }
        }

        yamlBuilder.append(NEWLINE);
    }

    /**
     * Reads the field definition's own "configuration" field and writes a "      - key:" line for
     * each entry. A nested field definition is expanded one level, and any other value goes on a
     * "value:" line indented 13 spaces, for example "             value: 5".
     */
    private void processConfig(StringBuilder yamlBuilder, Value config) {
        Record record = (Record) config.getValue();
        Value configurationValue = record.getValue(KEY_CONFIGURATION);

        if (configurationValue != null) {
            ImmutableDictionary configMap = Type.MAP.castStorage(Value.valueOf(configurationValue), null);
            if (configMap == null || configMap.isEmpty()) return;

            for (String key : configMap.keySet()) {
                Value value = configMap.getValue(key);
                yamlBuilder.append(CONFIG_ENTRY_2).append(key).append(":").append(NEWLINE);

                if (isValidFieldDefinition(value)) {
                    processNestedConfig(yamlBuilder, value);
                } else {
                    yamlBuilder.append(CONFIG_ENTRY_3).append("    value: ").append(value.toString()).append(NEWLINE);
                }
            }
        }
    }

    /**
     * Writes each nested entry as "key: value" at a 9-space indent; deeper levels are printed
     * through the value's string form and are not expanded further.
     */
    private void processNestedConfig(StringBuilder yamlBuilder, Value nestedValue) {
        ImmutableDictionary nestedMap = Type.MAP.castStorage(nestedValue, null);
        if (nestedMap == null || nestedMap.isEmpty()) return;

        for (String nestedKey : nestedMap.keySet()) {
            yamlBuilder.append(CONFIG_ENTRY_3).append(nestedKey).append(": ").append(nestedMap.get(nestedKey)).append(NEWLINE);
        }
    }

    private void processScreen(StringBuilder yamlBuilder, String name, String id, String description, Object componentsObj) {
        yamlBuilder.append(SCREEN_HEADER).append(NEWLINE)
                .append(SCREEN_NAME).append(name).append(NEWLINE)
                .append(SCREEN_ID).append(id).append(NEWLINE)
                .append(SCREEN_DESCRIPTION).append(description).append(NEWLINE);

        // Component names are listed only when the field is a list of strings; otherwise the
        // screen has no Components line at all.
        if (componentsObj != null && Value.valueOf(componentsObj).getType() == Type.LIST_OF_STRING) {
            yamlBuilder.append(SCREEN_COMPONENTS).append(NEWLINE);

            String[] componentsStrings = Type.LIST_OF_STRING.castStorage(Value.valueOf(componentsObj), DefaultSession.getDefaultSession());
            if (componentsStrings != null) {
                for (String componentString : componentsStrings) {
                    yamlBuilder.append(CONFIG_ENTRY).append(componentString).append(NEWLINE);
                }
            }
        }

        // The blank line after every component or screen separates blocks; the one after the last
        // block is removed by the trim in buildFinalYaml.
        yamlBuilder.append(NEWLINE);
    }

    /**
     * Components always come before screens; if neither buffer has content, the result is an empty
     * string.
     */
    private String buildFinalYaml(StringBuilder componentYaml, StringBuilder screenYaml) {
        StringBuilder finalYaml = new StringBuilder();

        if (componentYaml.length() > 0) {
            finalYaml.append(COMPONENT_REGISTRY).append(NEWLINE).append(componentYaml);
        }

        if (screenYaml.length() > 0) {
            finalYaml.append(SCREEN_REGISTRY).append(NEWLINE).append(screenYaml);
        }

        return finalYaml.toString().trim();
    }

    private String getValueAsString(Object obj, String defaultValue) {
        return (obj == null || Value.valueOf(obj).getType() != Type.STRING) ? defaultValue : obj.toString();
    }

    /**
     * Matches on the type name alone, compared case-insensitively with "UxPlanFieldDefinition".
     */
    private boolean isValidFieldDefinition(Value value) {
        return value != null && value.getType() != null && String.valueOf(value.getType()).equalsIgnoreCase(TYPE_UX_PLAN_FIELD_DEFINITION);
    }
}
