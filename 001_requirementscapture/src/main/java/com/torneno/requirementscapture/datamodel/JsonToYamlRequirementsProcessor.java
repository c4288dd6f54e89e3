/*
 * Turns requirements JSON into YAML: the JSON is a top-level array of activities, each with a
 * mixed stepsOrActions list. Gson, with a deserializer keyed on requirementType, builds a tree of
 * the private model classes. A Jackson mapper over a YAML factory then writes that tree through
 * hand-written serializers registered per class. The serializers nest: an activity writes its
 * steps and then its actions, and a step writes its own actions. Any element with a blank name is
 * dropped together with everything under it. The Gson instance and the mapper are built once in
 * the constructor and reused on every call.
 */
package com.torneno.requirementscapture.datamodel;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class JsonToYamlRequirementsProcessor {

  private static final String JSON_KEY_REQUIREMENT_TYPE = "requirementType";
  private static final String JSON_KEY_ACTION_TYPE = "actionType";
  private static final String JSON_KEY_STEPS_OR_ACTIONS = "stepsOrActions";

  private static final String JSON_VALUE_STEP_TYPE = "STEP";
  private static final String JSON_VALUE_ACTION_TYPE = "ACTION";

  private static final String KEY_NAME = "name";
  private static final String KEY_PERSONA = "persona";
  private static final String KEY_DESCRIPTION = "description";
  private static final String KEY_ACTIONS = "actions";

  private static final String YAML_KEY_ACTIVITIES = "activities";
  private static final String YAML_KEY_STEPS = "steps";
  private static final String YAML_KEY_TYPE = "type";
  /**
   * A TypeToken keeps the generic element type, so Gson builds ActivityJson instances rather than
   * untyped maps.
   */
  private static final Type ACTIVITIES_JSON_TYPE = new TypeToken<List<ActivityJson>>() {
  }.getType();

  private final Gson gson;

  private final ObjectMapper yamlMapper;

  public JsonToYamlRequirementsProcessor() {
    // The adapter is needed because StepOrActionJson is abstract and Gson cannot instantiate it;
    // the adapter picks the concrete subclass instead.
    this.gson = new GsonBuilder()
        .registerTypeAdapter(StepOrActionJson.class, new StepsOrActionJsonDeserializer())
        .create();
    this.yamlMapper = buildYamlMapper();
  }

  /**
   * Converts a Requirements Capture JSON-formatted String into a YAML-formatted String.
   *
   * This method performs a two-step conversion:
   * 1. Converts the RC JSON-formatted String to a List of ActivityJson objects, using a Gson
   * custom-deserializer to tell steps and actions apart in the mixed stepsOrActions list.
   * 2. Converts the List of ActivityJson objects to a nested YAML-formatted String, using a custom
   * Jackson mapper.
   *
   * @param requirementsJson RC JSON-formatted String
   * @return String requirements data YAML
   */
  public String processRequirements(String requirementsJson) {
    // The input must be a JSON array at the top level, matching ACTIVITIES_JSON_TYPE. A
    // requirementType other than STEP or ACTION fails here with a JsonParseException.
    List<ActivityJson> activitiesJson = gson.fromJson(requirementsJson, ACTIVITIES_JSON_TYPE);
    try {
      // The list is written as a YAML sequence, and each ActivityJson element is handed to the
      // ActivityYamlSerializer registered for its class.
      return yamlMapper.writeValueAsString(activitiesJson);
    } catch (JsonProcessingException e) {
      // Jackson's checked exception is wrapped, so callers only ever see an unchecked exception.
      throw new IllegalStateException("Error converting JSON to YAML ", e);
    }
  }

  public ObjectMapper getYamlMapper() {
    // Handing out a copy lets callers reconfigure their mapper without changing the one this
    // processor keeps using.
    return yamlMapper.copy();
  }

  // GSON objects

  private static final class RequirementsJson {

    private List<ActivityJson> activities;

    public List<ActivityJson> getActivities() {
      return activities;
    }

    public void setActivities(List<ActivityJson> activities) {
      this.activities = activities;
    }
  }

  private static class RequirementJson {

    /**
     * This is the same requirementType key the deserializer reads to choose between StepJson and
     * ActionJson.
     */
    @SerializedName(JSON_KEY_REQUIREMENT_TYPE)
    private String type;

    @SerializedName(KEY_NAME)
    private String name;

    public String getRequirementType() {
      return type;
    }

    public void setRequirementType(final String type) {
      this.type = type;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }
  }

  private static final class ActivityJson extends RequirementJson {

    @SerializedName(KEY_DESCRIPTION)
    private String description;

    /**
     * When the key is absent from the JSON, the initialised empty list stays, so serialization
     * iterates over nothing instead of a null.
     */
    @SerializedName(JSON_KEY_STEPS_OR_ACTIONS)
    private List<StepOrActionJson> stepsOrActions = new ArrayList<>();

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public List<StepOrActionJson> getStepsOrActions() {
      return stepsOrActions;
    }

    public void setStepsOrActions(List<StepOrActionJson> stepsOrActions) {
      this.stepsOrActions = stepsOrActions;
    }
  }

  /**
   * An abstract marker type, so one list can hold both steps and actions. The deserializer fills
   * it with StepJson or ActionJson instances.
   */
  private abstract static class StepOrActionJson extends RequirementJson {

  }

  private static final class StepJson extends StepOrActionJson {

    @SerializedName(KEY_ACTIONS)
    private List<ActionJson> actions = new ArrayList<>();

    public List<ActionJson> getActions() {
      return actions;
    }

    public void setActions(List<ActionJson> actions) {
      this.actions = actions;
    }
  }

  private static final class ActionJson extends StepOrActionJson {

    @SerializedName(KEY_PERSONA)
    private String persona;

    /**
     * This field hides the inherited type field. getType returns actionType, while the inherited
     * getRequirementType still returns requirementType.
     */
    @SerializedName(JSON_KEY_ACTION_TYPE)
    private String type;

    @SerializedName(KEY_DESCRIPTION)
    private String description;

    public String getPersona() {
      return persona;
    }

    public void setPersona(String persona) {
      this.persona = persona;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }
  }

  /**
   * This deserializer is registered only for the exact StepOrActionJson type. Delegating to
   * context.deserialize with a concrete subclass therefore uses Gson's default reflection and does
   * not recurse back into this deserializer.
   */
  private static final class StepsOrActionJsonDeserializer implements JsonDeserializer<StepOrActionJson> {

    @Override
    public StepOrActionJson deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      JsonObject stepOrAction = json.getAsJsonObject();
      // For example, {"requirementType":"STEP","name":"Review"} becomes a StepJson, and "ACTION"
      // becomes an ActionJson.
      String type = stepOrAction.get(JSON_KEY_REQUIREMENT_TYPE).getAsString();
      if (JSON_VALUE_STEP_TYPE.equals(type)) {
        return context.deserialize(stepOrAction, StepJson.class);
      } else if (JSON_VALUE_ACTION_TYPE.equals(type)) {
        return context.deserialize(stepOrAction, ActionJson.class);
      } else {
        throw new JsonParseException("Unknown type: " + type);
      }
    }
  }

  // Serializers
  //
  // A set of serializers used to convert the RC JSON objects into YAML.

  private static final class RequirementsYamlSerializer extends JsonSerializer<RequirementsJson> {

    private final ActivityYamlSerializer activityYamlSerializer = new ActivityYamlSerializer();

    @Override
    public void serialize(RequirementsJson requirementsJson, JsonGenerator generator, SerializerProvider serializerProvider) {
      try {
        generator.writeStartObject();
        generator.writeArrayFieldStart(YAML_KEY_ACTIVITIES);
        for (ActivityJson activityJson : requirementsJson.getActivities()) {
          activityYamlSerializer.serialize(activityJson, generator, serializerProvider);
        }
        generator.writeEndArray();
        generator.writeEndObject();
      } catch (IOException e) {
        throw new IllegalStateException("Unable to serialize from JSON requirements to YAML", e);
      }
    }
  }

  private abstract static class RequirementYamlSerializer<T extends RequirementJson> extends JsonSerializer<T> {

    /**
     * A name that is null, empty or whitespace-only suppresses the whole element, including any
     * steps or actions nested under it.
     */
    @Override
    public void serialize(T requirement, JsonGenerator generator, SerializerProvider serializerProvider) throws IOException {
      if (StringUtils.isNotBlank(requirement.getName())) {
        doSerialize(requirement, generator, serializerProvider);
      }
    }

    protected abstract void doSerialize(T requirement, JsonGenerator generator, SerializerProvider serializerProvider) throws IOException;
  }

  private interface DescribableRequirementYamlSerializer {

    /**
     * Shared by the activity and action serializers, so a blank description leaves the key out
     * instead of writing an empty value.
     */
    default void writeDescriptionIfExists(final String description, final JsonGenerator generator) throws IOException {
      if (StringUtils.isNotBlank(description)) {
        generator.writeStringField(KEY_DESCRIPTION, description);
      }
    }
  }

  private static final class ActivityYamlSerializer extends RequirementYamlSerializer<ActivityJson>
      implements DescribableRequirementYamlSerializer {

    private final StepYamlSerializer stepYamlSerializer = new StepYamlSerializer();
    private final ActionYamlSerializer actionYamlSerializer = new ActionYamlSerializer();

    @Override
    public void doSerialize(ActivityJson activityJson, JsonGenerator generator, SerializerProvider serializerProvider)
        throws IOException {
      // Output order is name, optional description, then steps, then actions. Empty step or action
      // lists omit their key entirely.
      generator.writeStartObject();
      generator.writeStringField(KEY_NAME, activityJson.getName());
      writeDescriptionIfExists(activityJson.getDescription(), generator);
      // The interleaving of the source list is lost. For example, [ACTION "Submit", STEP "Review"]
      // is written as steps: [Review] followed by actions: [Submit].
      SeparateStepsAndActionsResult stepsAndActionsResult = separateStepsAndActions(activityJson);
      if (!stepsAndActionsResult.steps().isEmpty()) {
        generator.writeArrayFieldStart(YAML_KEY_STEPS);
        for (StepJson stepJson : stepsAndActionsResult.steps()) {
          stepYamlSerializer.serialize(stepJson, generator, serializerProvider);
        }
        generator.writeEndArray();
      }
      if (!stepsAndActionsResult.actions().isEmpty()) {
        generator.writeArrayFieldStart(KEY_ACTIONS);
        for (ActionJson actionJson : stepsAndActionsResult.actions()) {
          actionYamlSerializer.serialize(actionJson, generator, serializerProvider);
        }
        generator.writeEndArray();
      }
      generator.writeEndObject();
    }

    /**
     * Splits the mixed list by runtime class, keeping the relative order within each kind. An
     * element that is neither subclass is ignored.
     */
    private static SeparateStepsAndActionsResult separateStepsAndActions(final ActivityJson activity) {
      List<StepJson> steps = new ArrayList<>();
      List<ActionJson> actions = new ArrayList<>();
      for (StepOrActionJson stepOrAction : activity.getStepsOrActions()) {
        if (stepOrAction instanceof StepJson step) {
          steps.add(step);
        }
        if (stepOrAction instanceof ActionJson action) {
          actions.add(action);
        }
      }
      return new SeparateStepsAndActionsResult(steps, actions);
    }

    private record SeparateStepsAndActionsResult(List<StepJson> steps, List<ActionJson> actions) {

    }
  }

  private static final class StepYamlSerializer extends RequirementYamlSerializer<StepJson> {

    /**
     * Each step serializer owns its own action serializer instance; none of these serializers keep
     * state between calls.
     */
    private final ActionYamlSerializer actionYamlSerializer = new ActionYamlSerializer();

    @Override
    public void doSerialize(StepJson stepJson, JsonGenerator generator, SerializerProvider serializerProvider) throws IOException {
      generator.writeStartObject();
      generator.writeStringField(KEY_NAME, stepJson.getName());
      if (!stepJson.getActions().isEmpty()) {
        generator.writeArrayFieldStart(KEY_ACTIONS);
        for (ActionJson actionJson : stepJson.getActions()) {
          actionYamlSerializer.serialize(actionJson, generator, serializerProvider);
        }
        generator.writeEndArray();
      }
      generator.writeEndObject();
    }
  }

  private static final class ActionYamlSerializer extends RequirementYamlSerializer<ActionJson>
      implements DescribableRequirementYamlSerializer {

    @Override
    public void doSerialize(ActionJson actionJson, JsonGenerator generator, SerializerProvider serializerProvider)
        throws IOException {
      generator.writeStartObject();
      // Unlike description, persona and type are written on every action whatever their content.
      // The type key carries the actionType value.
      generator.writeStringField(KEY_PERSONA, actionJson.getPersona());
      generator.writeStringField(YAML_KEY_TYPE, actionJson.getType());
      generator.writeStringField(KEY_NAME, actionJson.getName());
      writeDescriptionIfExists(actionJson.getDescription(), generator);
      generator.writeEndObject();
    }
  }

  /**
   * Builds the Jackson mapper, and registers all required serializers.
   *
   * @return ObjectMapper - The instantiated Jackson mapper
   */
  private ObjectMapper buildYamlMapper() {
    // Disabling the start marker stops the output from opening with "---", and MINIMIZE_QUOTES
    // writes plain strings without quotes.
    YAMLFactory yamlFactory = new YAMLFactory()
        .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
        .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES);
    ObjectMapper mapper = new ObjectMapper(yamlFactory);
    SimpleModule requirementsSerializationModule = new SimpleModule();
    // Serializers are looked up by exact class, so each model class needs its own registration.
    // Nested steps and actions are written by calling serializers directly, not through these
    // lookups.
    requirementsSerializationModule.addSerializer(RequirementsJson.class, new RequirementsYamlSerializer());
    requirementsSerializationModule.addSerializer(ActivityJson.class, new ActivityYamlSerializer());
    requirementsSerializationModule.addSerializer(StepJson.class, new StepYamlSerializer());
    requirementsSerializationModule.addSerializer(ActionJson.class, new ActionYamlSerializer());

    mapper.registerModule(requirementsSerializationModule);
    return mapper;
  }
}
