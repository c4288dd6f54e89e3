package com.torneno.requirementscapture.uxdesign.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.uxdesign.UxDesignFunctionsService;
import com.torneno.type.cdt.value.UXPlanComponent;
import com.torneno.type.cdt.value.UXPlanNestedFields;
import com.torneno.type.cdt.value.UXPlanScreen;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * This turns LLM YAML into nested maps whose "#t" entries name the Appian type and whose "#v"
 * entries hold the value. It serializes them to JSON and parses that into an Appian Map. Problems
 * are reported as an error map instead of as exceptions.
 */
public class UxDesignFunctionsServiceImpl implements UxDesignFunctionsService {
    //Type discriminator key name for the Appian-type Map
    private static final String T_KEY = "#t";
    //value key name for the Appian-type Map
    private static final String V_KEY = "#v";

    private static final String MAP_TYPE = "Map";
    private static final String DICTIONARY_TYPE = "Dictionary";

    //Key for the "values" property used in maps and components
    private static final String VALUES_KEY = "values";

    //Key for the "error" property used in error maps
    private static final String ERROR_KEY = "error";

    //Key for the "components" property in LLM-generated YAML
    private static final String COMPONENTS_KEY = "components";

    //Key for the "type" property in LLM-generated YAML
    private static final String TYPE_KEY = "type";

    //represents the NESTED field type in UXPLAN
    private static final String NESTED_KEY = "NESTED";

    //Key for the "configuration" map inside components
    private static final String CONFIGURATION_KEY = "configuration";

    //Prefix for the all auto-generated random keys
    private static final String RANDOM_KEY_PREFIX = "k";

    /** Random instance of SecureRandom */
    private static final SecureRandom RANDOM = new SecureRandom();


    // Define the desired date time format pattern (MM/dd/yyyy hh:mm:ss a)
    //Example: 10/09/2025 08:32:55 AM EST
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern(
        "MM/dd/yyyy hh:mm:ss a");

    //maximum number of days to shift the current date by, generating a random date between -30 and +30 days
    private static final Integer DATE_RANGE = 30;

    //Special value that marks a string date–time field
    private static final String DATE_TIME_KEY = "DATE_TIME";

    /** Namespace for Appian CDT type qualified names */
    private static final String APPIAN_TYPE_NAMESPACE = "http://www.appian.com/ae/types/2009";

    private static final Logger LOG = Logger.getLogger(UxDesignFunctionsServiceImpl.class);

    // List of known complex components sourced from the Component Registry
    private List<String> COMPLEX_COMPONENTS = null;

    //UXPlanScreen type name string
    private static final String UXPLAN_SCREEN_TYPE = UXPlanScreen.class.getSimpleName();

    //UXPlanComponent type name string
    private static final String UXPLAN_COMPONENT_TYPE = UXPlanComponent.class.getSimpleName();

    //UXPlanNestedFields type name string
    private static final String UXPLAN_NESTED_FIELDS_TYPE = UXPlanNestedFields.class.getSimpleName();

    //Constructor
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public UxDesignFunctionsServiceImpl() {
    } // UxDesignFunctionsServiceImpl


    /*
        Converts LLM-generated YAML into a UXPLANSCREEN & UXPLANCOMPONENT Appian Map.
        The order of keys matters in the Appian JSON Map literal,
        e.g. HORIZONTALNAV and other nested field components depend on an 'order' list,
        so the order of keys in the JSON string affects how fields are ordered in the Appian Map.

        @Param llmOutput : LLM-generated YAML text
        @Param screenRegistry : Dictionary of the Screen Registry
        @Param componentRegistry : Dictionary of the Component Registry
    */
    @Override
    public Value<Map> deserializeUxPlanFromLlm(String llmOutput, ImmutableDictionary screenRegistry, ImmutableDictionary componentRegistry) {
        // Whitespace-only input counts as empty.
        if (llmOutput == null || llmOutput.trim().isEmpty()) {
            return buildErrorMap("Invalid input: parameter must not be empty.");
        }
        try {
            // Parse LLM-generated YAML into a Map
            String sanitizedYml = sanitizeYamlString(llmOutput);
            // SafeConstructor limits loading to standard YAML types such as maps, lists, strings,
            // numbers and booleans, never arbitrary Java classes.
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            // A root that is a list or a scalar fails the Map cast here and is reported through
            // the outer catch.
            Map<String, Object> root = yaml.load(sanitizedYml);
            if (root == null) {
                // Yaml exception will have thrown by now, but leaving this here in case
                return buildErrorMap("Invalid YAML: The root object is null or empty.");
            }//if

            // Get the list of valid screen types from the Screen Registry
            Set<String> validScreensFromRegistry = screenRegistry.keySet();
            // A null registry throws NullPointerException on keySet, which ends in the outer catch
            // with an error map.
            if (validScreensFromRegistry == null || validScreensFromRegistry.isEmpty()) {
                return buildErrorMap("Screen registry is empty or invalid.");
            }

            // Get the list of valid component types from the Component Registry
            Set<String> validComponentsFromRegistry = componentRegistry.keySet();
            if (validComponentsFromRegistry == null || validComponentsFromRegistry.isEmpty()) {
                return buildErrorMap("Component registry is empty or invalid.");
            }//if

            Map<String, List<String>> componentsByScreen = extractComponentsByScreen(screenRegistry);

            // Extract 'screens' list from the YAML
            Object screensObj = root.get("screens");
            if (!(screensObj instanceof List<?>)) {
                return buildErrorMap("Invalid YAML: Missing or invalid 'screens' key.");
            }//if

            // Only the outer list type is checked here. Each element is cast to Map in the
            // for-each header, which sits outside the per-screen try, so one non-map entry ends
            // the whole call in the outer catch with an error map.
            List<Map<String, Object>> screens = (List<Map<String, Object>>) screensObj;

            // Build output Map keyed by screen type
            Map<String, Object> finalOutput = new LinkedHashMap<>();

            // Track count per screen type to append numeric suffix if duplicates exist
            Map<String, Integer> typeCounters = new HashMap<>();

            // Iterate over each screen in the YAML
            for (Map<String, Object> screenMap : screens) {
                // This starts as "" so the catch below can still log something when the type cast
                // fails. The suffix is always appended and counts from zero per type, so two
                // "login" screens become "login_0" and "login_1".
                String screenType = "";
                try {
                    // Retrieve screen type string
                    screenType = (String) screenMap.get(TYPE_KEY);

                    if (screenType == null || screenType.trim().isEmpty()) {
                        LOG.debug("Invalid YAML: A screen is missing its 'type' field.");
                    }//if

                    // Skip screens not in Screen Registry
                    if (!validScreensFromRegistry.contains(screenType)) {
                        LOG.error(String.format("screentype '%s' is not found in screen registry", screenType));
                        continue;
                    }//if

                    // Build the nested component structure for this screen
                    Map<String, Object> screenWrapped = buildScreen(screenMap, componentRegistry, validComponentsFromRegistry, componentsByScreen);

                    // Fetch how many times this screen type has already been used
                    int typeCount = typeCounters.getOrDefault(screenType, 0);

                    // Increment the count for this screen type
                    typeCounters.put(screenType, typeCount + 1);

                    // Add screen to the final output (with suffix if duplicate)
                    finalOutput.put(screenType + "_" + typeCount, screenWrapped);
                } catch (Exception ex) {
                    // A failing screen is logged and left out, and the remaining screens are still
                    // processed.
                    LOG.error(String.format("Unable to parse screentype: %s", screenType), ex);
                }//catch
            } //for

            // Gson writes LinkedHashMap entries in insertion order, which carries screen,
            // component and nested-field order into the JSON that the Map type parses.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String finalJson = gson.toJson(finalOutput);
            LOG.debug(String.format("Appian value in json format: %s", finalJson));

            // Return as an Appian Map Value
            return Value.valueOf(
                Type.getType(new QName(APPIAN_TYPE_NAMESPACE, MAP_TYPE)).fromJson(finalJson)
            );
        } catch (Exception e) {
            LOG.error(String.format("Illegal state encountered: %s", e.getMessage()), e);
            // A null exception message yields "Unexpected error: null".
            return buildErrorMap("Unexpected error: " + e.getMessage());
        }
    } // deserializeUxPlanFromLlm


    // Prepares raw YAML string by enforcing quotes on values containing special characters or keywords
    public String sanitizeYamlString(String rawYaml) {
        // Regex patterns marking lines to be skipped
        // - bullets start with "- "
        // - blocks start with "| " or "> "
        StringBuilder sanitized = new StringBuilder();
        // This splits on LF or CRLF, and split drops trailing empty lines. A null rawYaml throws
        // NullPointerException.
        String[] lines = rawYaml.split("\\r?\\n");

        for (String line : lines) {
            // Blank lines, block-scalar lines and list items that hold no "key: value" pair are
            // copied unchanged. A list item like "- type: x" goes on, and only its value is quoted.
            if (line.trim().isEmpty() ||
                (line.trim().startsWith("- ") && !line.trim().matches("^- [^:]+:\\s+\\S.*$")) ||
                line.trim().startsWith("|") ||
                line.trim().startsWith(">")) {
                sanitized.append(line).append("\n");
                continue;
            }

            // This matches a key, a colon and a non-empty value. A bare "key:" that opens a nested
            // block fails the match and is copied unchanged. The split uses the first colon, so
            // any later colons stay in valuePart.
            if (line.matches("^\\s*[^:\\n]+:\\s*[^\\n]+$")) {
                int colonIndex = line.indexOf(":");
                String keyPart = line.substring(0, colonIndex + 1);
                String valuePart = line.substring(colonIndex + 1).trim();

                boolean alreadyQuoted = valuePart.startsWith("\"") || valuePart.startsWith("'");
                // Quoting keeps YAML from retyping values: colons ("10:30"), boolean or null
                // words, leading-zero numbers ("0123"), decimals ("1.50"), and flow, comment,
                // anchor or alias characters. Matching is case-sensitive, so "Yes" is not quoted.
                boolean needsQuoting = !alreadyQuoted && (
                    valuePart.contains(":") ||
                        valuePart.matches("^(yes|no|true|false|on|off|null|~)$") ||
                        valuePart.matches("^0[0-9]+$") ||
                        valuePart.matches("^-?\\d+\\.\\d+$") ||
                        valuePart.matches(".*[{}\\[\\],#&*].*")
                );

                if (needsQuoting) {
                    // Embedded double quotes are backslash-escaped, so the value x, "y" becomes
                    // "x, \"y\"".
                    valuePart = "\"" + valuePart.replace("\"", "\\\"") + "\"";
                }
                // The indentation in keyPart is kept and exactly one space follows the colon.
                // Every line, the last included, ends with "\n".
                sanitized.append(keyPart).append(" ").append(valuePart).append("\n");
            } else {
                sanitized.append(line).append("\n");
            }//else
        }//for
        return sanitized.toString();
    }//sanitizeYamlString

    // Extract a map of screen types to valid components using the screen registry
    private static Map<String, List<String>> extractComponentsByScreen(ImmutableDictionary screenRegistry) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (String key : screenRegistry.keySet()) {
            // Each registry value must be a Value holding a Record. Any other shape throws
            // ClassCastException, which reaches the caller's outer catch and becomes an error map.
            Value screenDefinition = screenRegistry.getValue(key);
            Value components = ((Record) screenDefinition.getValue()).getValue(COMPONENTS_KEY);

            // Screens without a list-of-string components field are left out, so buildScreen gets
            // an empty list for them.
            if (components != null && Value.valueOf(components).getType() == Type.LIST_OF_STRING) {
                String[] componentsStrings = Type.LIST_OF_STRING.castStorage(components, null);
                // toList returns an unmodifiable list.
                result.put(key, Arrays.stream(componentsStrings).toList());
            }//if
        }//for
        return result;
    }//extractComponentsByScreen



    //Converts each screen from YAML map into its corresponding structured Appian map, including its components
    //returns an Appian-compatible nested map strucutre for a single screen including its components
    private Map<String, Object> buildScreen(Map<String, Object> screenMap, ImmutableDictionary componentRegistry,
                                            Set<String> validComponentsFromRegistry, Map<String, List<String>> componentsByScreen
    ) {
        String screenType = (String) screenMap.get(TYPE_KEY);
        String screenName = (String) screenMap.get("name");
        String description = (String) screenMap.get("description");

        // Build the inner map for screen value
        Map<String, Object> screenValue = new LinkedHashMap<>();
        screenValue.put("id", screenType);
        screenValue.put("layout", "default");

        // Prepare components map
        Map<String, Object> componentsWrapper = new LinkedHashMap<>();
        componentsWrapper.put(T_KEY, MAP_TYPE);

        // Actual components Map to fill
        Map<String, Object> componentsValue = new LinkedHashMap<>();

        // Extract the list of components from the screen YAML
        List<Map<String, Object>> componentsList = (List<Map<String, Object>>) screenMap.get(COMPONENTS_KEY);

        // Loop through each component and convert to Appian-compatible structure
        if (componentsList != null) {
            for (Map<String, Object> componentMap : componentsList) {
                try {
                    String compType = (String) componentMap.get(TYPE_KEY);
                    // Skip any components not in Component Registry
                    if (!validComponentsFromRegistry.contains(compType)) {
                        LOG.error(String.format("component type '%s' is not found in component registry", compType));
                        continue;
                    }//if

                    // The screen name falls back to the first header label only when the YAML
                    // screen has no name. A header with no values gives "".
                    if (screenName == null && "header".equals(compType)) {
                        screenName = getHeaderLabelValue(componentMap);
                    }

                    // Whether a component is complex comes from the registry, not from the shape
                    // of the YAML.
                    Map<String, Object> compWrapped =
                        isComplexComponent(compType, componentRegistry)
                            ? buildComplexComponent(componentMap)
                            : buildSimpleComponent(componentMap);

                    // Components are keyed by type, so a second component of the same type
                    // replaces the first. LinkedHashMap keeps that key at its original position.
                    componentsValue.put(compType, compWrapped);
                } catch (Exception ex) {
                    // A component whose fields fail their casts is logged and skipped, and the
                    // rest of the screen still builds.
                    LOG.error(String.format("Unable to parse component for screentype: %s", screenType), ex);
                } //catch
            } // for
        }//if

        // After adding components found in YAML, populate remaining components from screen registry map
        List<String> validComponents = componentsByScreen.getOrDefault(screenType, Collections.emptyList());

        // For each component from the screen's validComponents list, add the component if not already present
        for (String componentName : validComponents) {
            // Registry stubs are added only for names the YAML did not supply, and after all YAML
            // components, so YAML components come first in key order.
            if (!componentsValue.containsKey(componentName)) {
                // Add empty stub (Example: {#t: UXPLANCOMPONENT})
                boolean complex = isComplexComponent(componentName, componentRegistry);

                Map<String, Object> compWrapped =
                    complex
                        ? buildEmptyComplexComponent(componentName)
                        : buildEmptySimpleComponent(componentName);

                componentsValue.put(componentName, compWrapped);
            } // if
        } // for

        // Add the components to the components wrapper
        componentsWrapper.put(V_KEY, componentsValue);
        // Add 'name' to screenValue map
        screenValue.put("name", screenName);
        // Add 'description' to screenValue map
        screenValue.put("description", description == null ? screenType : description);
        // Add 'components' to screenValue map
        screenValue.put(COMPONENTS_KEY, componentsWrapper);

        Map<String, Object> screenWrapped = new LinkedHashMap<>();
        screenWrapped.put(T_KEY, UXPLAN_SCREEN_TYPE);
        screenWrapped.put(V_KEY, screenValue);

        return screenWrapped;
    }//buildScreen

    //Creates a stub for a simple component (no config fields)
    private Map<String, Object> buildEmptySimpleComponent(String compType) {
        Map<String, Object> compValue = new LinkedHashMap<>();
        compValue.put("id", compType);
        compValue.put("active", true);

        Map<String, Object> compWrapped = new LinkedHashMap<>();
        compWrapped.put(T_KEY, UXPLAN_COMPONENT_TYPE);
        compWrapped.put(V_KEY, compValue);

        // Create an empty 'values' Dictionary
        Map<String, Object> configWrapper = new LinkedHashMap<>();
        configWrapper.put(T_KEY, DICTIONARY_TYPE);
        Map<String, Object> configValue = new LinkedHashMap<>();
        configWrapper.put(V_KEY, configValue);

        compValue.put(VALUES_KEY, configWrapper);

        return compWrapped;
    }

    //Creates a stub for a complex component with empty nested field definitions
    private Map<String, Object> buildEmptyComplexComponent(String compType) {
        String fieldKey = mapCompTypeToFieldKey(compType);

        //Build component header
        Map<String, Object> compValue = new LinkedHashMap<>();
        compValue.put("id", compType);
        compValue.put("active", true);

        //Build configuration
        Map<String, Object> configurationWrapper = new LinkedHashMap<>();
        configurationWrapper.put(T_KEY, MAP_TYPE);
        Map<String, Object> configurationValue = new LinkedHashMap<>();

        // Nested Field Definition
        Map<String, Object> nestedFields = new LinkedHashMap<>();
        nestedFields.put(T_KEY, UXPLAN_NESTED_FIELDS_TYPE);
        Map<String, Object> fieldDefinitionValue = new LinkedHashMap<>();
        Map<String, Object> fieldConfigWrapper = new LinkedHashMap<>();
        fieldConfigWrapper.put(T_KEY, MAP_TYPE);
        fieldConfigWrapper.put(V_KEY, new LinkedHashMap<>());
        List<String> orderList = new ArrayList<>();
        fieldDefinitionValue.put(VALUES_KEY, fieldConfigWrapper);
        fieldDefinitionValue.put("order", orderList);
        nestedFields.put(V_KEY, fieldDefinitionValue);

        //add records property
        if ("recordList".equals(compType)) {
            configurationValue.put("count", 100);
        }//if

        //ex1: configurationValue.put("tabs", ...)
        //ex2: configurationValue.put("steps", ...)
        configurationValue.put(fieldKey, nestedFields);
        configurationWrapper.put(V_KEY, configurationValue);
        compValue.put(VALUES_KEY, configurationWrapper);

        //build component
        Map<String, Object> compWrapped = new LinkedHashMap<>();
        compWrapped.put(T_KEY, UXPLAN_COMPONENT_TYPE);
        compWrapped.put(V_KEY, compValue);
        return compWrapped;
    }


    //Builds a complex component map with field definitions
    private Map<String, Object> buildComplexComponent(Map<String, Object> componentMap) {
        String compType = (String) componentMap.get(TYPE_KEY);

        String fieldKey = mapCompTypeToFieldKey(compType);
        //Build component header
        Map<String, Object> compValue = new LinkedHashMap<>();
        compValue.put("id", compType);
        compValue.put("active", true);

        //Build configuration
        Map<String, Object> configurationWrapper = new LinkedHashMap<>();
        configurationWrapper.put(T_KEY, MAP_TYPE);
        Map<String, Object> configurationValue = new LinkedHashMap<>();

        // Nested Fields Definition
        Map<String, Object> nestedFields = new LinkedHashMap<>();
        nestedFields.put(T_KEY, UXPLAN_NESTED_FIELDS_TYPE);
        Map<String, Object> fieldDefinitionValue = new LinkedHashMap<>();
        Map<String, Object> fieldConfigWrapper = new LinkedHashMap<>();
        fieldConfigWrapper.put(T_KEY, MAP_TYPE);
        Map<String, Object> fieldItems = new LinkedHashMap<>();
        fieldConfigWrapper.put(V_KEY, fieldItems);

        // Retrieve nested config values
        List<Map<String, String>> configList = (List<Map<String, String>>) componentMap.get(VALUES_KEY);
        List<String> orderList = new ArrayList<>();

        if (configList != null) {
            //Example:
            //Table1 Properties:
            //  Field Title: Linked Opportunity
            //  Data Field Name: opportunity_name
            //Table1 Config :
            //  label: Field Title
            //Table1 Label : Title: Linked Opportunity
            //Table1 Field key: Data Field Name: opportunity_name
            //Table1 key: k0935243
            for (Map<String, String> cfgItem : configList) {
                // This rewrites DATE_TIME tokens in the parsed YAML map in place, before the map
                // is copied below. Both string values and ArrayList elements are handled.
                for (Map.Entry<String, String> entry : cfgItem.entrySet()) {
                    Object entryValue = entry.getValue();
                    replaceSpecialTokensFromLlm(entry, entryValue);
                }

                Map<String, Object> fieldConfigWrapperNested = new LinkedHashMap<>();
                fieldConfigWrapperNested.put(T_KEY, MAP_TYPE);
                // The copy is taken after token replacement, so the stored field holds the
                // generated timestamps.
                fieldConfigWrapperNested.put(V_KEY, new LinkedHashMap<>(cfgItem));
                // Each values item becomes one nested field under a fresh key. orderList records
                // the keys in YAML order, and the keys are unique only within this component.
                String dynamicKey = generateRandomKey(orderList);
                orderList.add(dynamicKey);
                fieldItems.put(dynamicKey, fieldConfigWrapperNested);
            }//for
        }//if

        fieldDefinitionValue.put(VALUES_KEY, fieldConfigWrapper);
        fieldDefinitionValue.put("order", orderList);
        nestedFields.put(V_KEY, fieldDefinitionValue);

        //add records property
        if ("recordList".equals(compType)) {
            // The label is stored as is and is null when the YAML has none.
            String recordListLabel = (String) componentMap.get("label");
            configurationValue.put("label", recordListLabel);
            configurationValue.put("count", 100);
        }//if

        //ex1: configurationValue.put("tabs", ...)
        //ex2: configurationValue.put("steps", ...)
        configurationValue.put(fieldKey, nestedFields);
        configurationWrapper.put(V_KEY, configurationValue);
        compValue.put(VALUES_KEY, configurationWrapper);

        //build component
        Map<String, Object> compWrapped = new LinkedHashMap<>();
        compWrapped.put(T_KEY, UXPLAN_COMPONENT_TYPE);
        compWrapped.put(V_KEY, compValue);
        return compWrapped;
    }

    private static void replaceSpecialTokensFromLlm(Map.Entry<String, String> entry, Object entryValue) {
        // Nothing changes for a null entry or a null value.
        if (entry == null || entryValue == null) {
            return;
        }

        // Matching trims the value but is case-sensitive, so "date_time" is kept as written.
        if (entryValue instanceof String && DATE_TIME_KEY.equals(((String) entryValue).trim())) {
            // If the value is the special DATE_TIME token, replace the key-value pair
            entry.setValue(generateRandomFormattedTimestamp(DATE_RANGE));
        } else if (entryValue instanceof ArrayList) {
            // If the value is an ArrayList, iterate through all elements
            ArrayList<?> list = (ArrayList<?>) entryValue;
            // Elements are set by index, so the list size never changes. Lists that are not
            // ArrayList are left untouched.
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);

                // Check if the element is the special DATE_TIME token
                if (item instanceof String && DATE_TIME_KEY.equals(((String) item).trim())) {
                    // Replace the element in the ArrayList with a new time stamp
                    ((ArrayList<Object>) list).set(i, generateRandomFormattedTimestamp(DATE_RANGE));
                }
            }//for
        }//else if
    }

    private String getHeaderLabelValue(Map<String, Object> componentMap) {
        String compType = (String) componentMap.get(TYPE_KEY);
        if(!"header".equals(compType)) return "";

        List<Map<String, String>> configList = (List<Map<String, String>>) componentMap.get(VALUES_KEY);
        if (configList != null) {
            for (Map<String, String> cfgItem : configList) {
                // Only the first values item is read, and its "label" may be null.
                return cfgItem.get("label");
            }
        }
        return "";
    }

    // Builds a simple (non-nested) component map from input YAML Map
    private Map<String, Object> buildSimpleComponent(Map<String, Object> componentMap) {
        String compType = (String) componentMap.get(TYPE_KEY);

        // Component value map
        Map<String, Object> compValue = new LinkedHashMap<>();
        compValue.put("id", compType);
        compValue.put("active", true);

        // Configuration wrapper
        Map<String, Object> configWrapper = new LinkedHashMap<>();
        configWrapper.put(T_KEY, DICTIONARY_TYPE);

        List<Map<String, String>> configList = (List<Map<String, String>>) componentMap.get(VALUES_KEY);

        Map<String, Object> configValue = new LinkedHashMap<>();
        if (configList != null) {
            for (Map<String, String> cfgItem : configList) {

                // REPLACE DATE_TIME IF NEEDED
                for(Map.Entry<String, String> entry : cfgItem.entrySet()) {
                    // Only direct string values are checked here. Unlike complex components, a
                    // DATE_TIME inside a list is left as is.
                    Object value = entry.getValue();
                    if (value instanceof String && DATE_TIME_KEY.equals(((String) value).trim())) {
                        entry.setValue(generateRandomFormattedTimestamp(DATE_RANGE));
                    } // if
                } // for

                // All values items merge into one dictionary, so a later item overwrites an
                // earlier one that has the same key.
                configValue.putAll(cfgItem);
            } // for
        } // if
        configWrapper.put(V_KEY, configValue);
        // Add configuration to component value map
        compValue.put(VALUES_KEY, configWrapper);
        // Component wrapper
        Map<String, Object> compWrapped = new LinkedHashMap<>();
        compWrapped.put(T_KEY, UXPLAN_COMPONENT_TYPE);
        compWrapped.put(V_KEY, compValue);

        return compWrapped;
    } // buildSimpleComponent


    // Checks if a component is complex by searching Component Registry
    private boolean isComplexComponent(String compType, ImmutableDictionary componentRegistry) {
        // Gets all complex components from Component registry just once
        if (COMPLEX_COMPONENTS == null) {
            // The complex-component list is computed from the registry passed on the first call
            // and kept on this instance. Later calls reuse it even when given a different
            // registry. An empty result is a non-null list, so it is not recomputed.
            COMPLEX_COMPONENTS = getComplexComponentNames(componentRegistry);
        }

        return (COMPLEX_COMPONENTS != null && COMPLEX_COMPONENTS.contains(compType));
    } //isComplexComponent


    /**
     * Checks an entire ImmutableDictionary of components, extracts the keys of complex components.
     * It safely navigates the component registry structure using a defensive, step-by-step casting
     * approach to prevent ClassCastExceptions.
     *
     * @param componentRegistry The ImmutableDictionary containing the components data.
     * @return A List of String keys for all components identified as complex.
     */
    @SuppressWarnings("unchecked")
    public static List<String> getComplexComponentNames(ImmutableDictionary componentRegistry) {
        List<String> complexComponents = new ArrayList<String>();

        for (java.util.Map.Entry<String, Value> componentEntry : componentRegistry.entrySet()) {
            String componentName = componentEntry.getKey(); // e.g., "progress"
            Value componentValue = componentEntry.getValue();

            // Safely cast to a record
            Record componentRecord = safeCastToRecord(componentValue);
            // Entries that are not a Record holding a configuration dictionary are skipped rather
            // than failing the scan.
            if (componentRecord == null) continue;

            ImmutableDictionary configDictionary = getConfigurationDictionary(componentRecord);
            if (configDictionary == null) continue;

            if (hasNestedFields(configDictionary)) {
                complexComponents.add(componentName);
            } //IF
        }//FOR
        return complexComponents;
    }// getComplexComponentNames

    /**
     * Safely casts a Value object to be within a Record. Returns null on failure.
     */
    private static Record safeCastToRecord(Value value) {
        if (value == null || value.getValue() == null) return null; try {
            if (!(value.getValue() instanceof Record)) {
                return null;
            }//if
            return (Record) value.getValue();
        } catch (ClassCastException e) {
            LOG.debug("Error casting Value to Record: " + e.getMessage());
            return null;
        }//catch
    }// safeCastToRecord

    /**
     * Extracts the 'configuration' dictionary from a component record. Returns null if the path is missing
     * or does not conform to the expected structure.
     */
    private static ImmutableDictionary getConfigurationDictionary(Record record) {
        try {
            Value configValue = record.getValue(CONFIGURATION_KEY);
            // The configuration must be a Variant wrapping an ImmutableDictionary. Any other shape
            // gives null.
            if (configValue == null || !(configValue.getValue() instanceof Variant)) {
                return null;
            }

            Variant variant = (Variant) configValue.getValue();
            if (!(variant.getValue() instanceof ImmutableDictionary)) {
                return null;
            }
            return (ImmutableDictionary) variant.getValue();
        } catch (Exception e) {
            // Catch any unexpected errors during navigation
            LOG.debug("Error extracting configuration dictionary: " + e.getMessage());
            return null;
        }//catch
    }// getConfigurationDictionary

    /**
     * Recursively checks a configuration dictionary for any field with type "NESTED".
     * It safely navigates the dictionary structure at each level.
     */
    private static boolean hasNestedFields(ImmutableDictionary configDictionary) {
        for (java.util.Map.Entry<String, Value> entry : configDictionary.entrySet()) {
            Record fieldRecord = safeCastToRecord(entry.getValue());
            if (fieldRecord == null) continue;

            Value typeVal = fieldRecord.getValue("type");
            // The raw payload is compared to "NESTED" with equals, so only an exact,
            // case-sensitive String match counts.
            boolean isNested = (typeVal != null && NESTED_KEY.equals(typeVal.getValue()));
            if (isNested) {
                // Found a nested field, so this component is complex.
                return true;
            }//if

            // If a field is not nested itself, check if it contains a nested configuration object
            ImmutableDictionary fieldConfigDictionary = getConfigurationDictionary(fieldRecord);
            // Recursion follows each field's own configuration dictionary, so a NESTED field at
            // any depth marks the whole component complex.
            if (fieldConfigDictionary != null && hasNestedFields(fieldConfigDictionary)) {
                // The nested check on the sub-dictionary returned true.
                return true;
            }//if
        }//FOR

        // Traversed all entries without finding a nested field in this dictionary
        return false;
    }// hasNestedFields

    //Maps component type to correct Appian configuration key for field definitions
    private String mapCompTypeToFieldKey(String compType) {
        // A null compType throws NullPointerException in a String switch. Any type not listed is
        // used as its own configuration key.
        switch (compType) {
            case "horizontalNav":
                return "tabs";
            case "progress":
                return "steps";
            case "recordTasks":
                return "tasks";
            case "recordDetails":
                return "fields";
            case "eventHistory":
                return "events";
            case "recordList":
                return "columns";
            default:
                return compType;
        }//switch
    }

    //Returns an Appian error map with a single 'error' key
    private Value<Map> buildErrorMap(String errorMessage) {
        // Failures come back as a one-key dictionary {"error": message} instead of being thrown,
        // so callers must check for the "error" key.
        ImmutableDictionary errorDict = new ImmutableDictionary(
            new String[]{ERROR_KEY},
            new Value[]{Value.valueOf(errorMessage)}
        );
        return Value.valueOf(errorDict);
    }//buildErrorMap

    //Generates a field random key like k0000062
    public static String generateRandomKey(List<String> usedKeys) {
        String newKey = "";
        boolean isUnique = false;

        while (!isUnique) {
            // Keys are "k" plus seven zero-padded digits, so there are 10,000,000 possible keys,
            // and 62 becomes "k0000062". The loop retries until the key is absent from usedKeys,
            // so it never ends once usedKeys holds all of them. Each attempt also scans the list
            // linearly.
            int randomNumber = RANDOM.nextInt(10000000);
            newKey = RANDOM_KEY_PREFIX + String.format("%07d", randomNumber);

            if (!usedKeys.contains(newKey)) {
                isUnique = true;
            }//if
        }//while
        return newKey;
    } // generateRandomKey

    // Generates a random timestamp based on a +/- range of days from today as String.
    private static String generateRandomFormattedTimestamp(Integer range) {
        if (range == null) {
            range = 0;
        }

        // Generates a random number between 0 and 60 inclusive.
        int randomDayOffset = RANDOM.nextInt(61) - range;
        int randomHour = RANDOM.nextInt(24);
        int randomMinute = RANDOM.nextInt(60);
        int randomSecond = RANDOM.nextInt(60);
        LocalDateTime randomDateTime = LocalDateTime.now()
            .plusDays(randomDayOffset)
            .with(LocalTime.of(randomHour, randomMinute, randomSecond));
        // The formatter holds no zone, so " EST" is literal text appended after formatting. The
        // output has a two-digit month and day, a four-digit year and a 12-hour clock with an
        // AM/PM marker, then that suffix.
        return randomDateTime.format(FORMATTER) + " EST";
    }
}//UxDesignFunctionsServiceImpl
