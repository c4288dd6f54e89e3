/*
 * Converts a RequirementsCapture to and from a two-level JSON envelope: an outer map holding a
 * version string and a content string, where the content is itself a JSON object written out as a
 * string. toJson always writes version 5.0 content, with the entities converted to DTOs. fromJson
 * reads the outer map, picks a reader by exact version match, and returns null on a malformed
 * envelope or an unknown version. Readers for 1.0 to 4.0 build a plain RequirementsCapture and
 * stamp both timestamps with the current time. The 5.0 reader builds a RequirementsCaptureIx
 * holding DTOs and sets no timestamps.
 */
package com.torneno.requirementscapture.contracts.ix;

import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCapture.Status;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.contracts.persona.Persona;
import com.torneno.requirementscapture.migration.DisplayToStoredForm569;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * This class is used by IX to read and write Requirement Capture data
 * Adding new public methods should be done carefully since they create a contract for IX
 * Instead, if we want to migrate between versions or parse older data, we should add methods as private and handle the logic within
 * toJson and fromJson
 *
 * Note: In the case of a huge data model, the strings produced from this serialization could have a character count exceeding Integer.MAX_VALUE
 * This scale is not accounted for here.
 *
 * To prevent this case, a mirror class could be created that produces a stream instead of a string. Internal logic
 * could be copied with some modifications, but the original methods for fromJson and toJson would still be needed for versions prior to conversion into a stream
 */
public final class RequirementsCaptureSerializer {
  private final static Logger LOG = Logger.getLogger(RequirementsCaptureSerializer.class.getName());

  private RequirementsCaptureSerializer() { }

  //
  // Keys
  //
  private static final String VERSION_KEY = "version";
  /**
   * The content value is a JSON document stored as a string, so content is encoded twice, once
   * inside the other.
   */
  private static final String CONTENT_KEY = "content";

  //
  // Supported versions of serialized content (kept here for historical / tracking purposes)
  //
  private static final String VERSION_ONE = "1.0";
  private static final String VERSION_TWO = "2.0";
  private static final String VERSION_THREE = "3.0";
  private static final String VERSION_FOUR = "4.0";
  /**
   * Versions are compared by exact string equality, so "5" or "5.00" falls through to the
   * invalid-version branch.
   */
  private static final String VERSION_FIVE = "5.0";

  //
  // Current version to use on serialization (toJson)
  //
  private static final String CURRENT_VERSION = VERSION_FIVE;

  //
  // RequirementsCapture Object Keys
  //
  private static final String REQUIREMENTS_CAPTURE_KEY = "requirementsCaptureString";
  private static final String PERSONAS_KEY = "personas";
  private static final String APPLICATION_UUID_KEY = "applicationUuid";
  private static final String STATUS_KEY = "status";
  /**
   * Written by toJson and read only by fromJson_v5; the older readers ignore it.
   */
  private static final String DATA_MODELS_KEY = "dataModels";

  //
  // The different JSON serializer instances.  As we reach the v4/Persona changes,
  // we are changing the number strategy so the old implementation is kept for
  // historical / automatic upgrading purposes
  //
  private static final Gson GSON_IMPL_ORIG = new Gson();

  /**
   * With LONG_OR_DOUBLE, untyped JSON numbers become Long when integral and Double otherwise,
   * while default Gson turns every one into Double. For example, 42 stays 42 rather than becoming
   * 42.0 when an untyped map is re-serialized into typed objects.
   */
  private static final Gson GSON_IMPL_POST_V4 = new GsonBuilder()
      .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
      .create();

  private static final Gson GSON_IMPL_CURRENT = RequirementsCaptureSerializer.GSON_IMPL_POST_V4;

  //------------------------------
  // Methods
  //------------------------------
  public static RequirementsCapture fromJson(final String json) {
    // The outer map is read with string values only, which works because the content is itself a
    // string. A null input gives a null map, which isValidWrapper rejects.
    final Map<String, String> wrapper = RequirementsCaptureSerializer.GSON_IMPL_ORIG.fromJson(
        json,
        new TypeToken<Map<String, String>>() {
        }.getType());

    // A missing version or content returns null instead of throwing, and the caller treats null as
    // "nothing to import".
    if (!isValidWrapper(wrapper)) {
      LOG.debug("Invalid Wrapper");
      return null;
    }

    if (Objects.equals(VERSION_ONE, wrapper.get(VERSION_KEY))) {
      return RequirementsCaptureSerializer.fromJson_v1(wrapper.get(CONTENT_KEY));
    }
    else if (Objects.equals(VERSION_TWO, wrapper.get(VERSION_KEY))) {
      return RequirementsCaptureSerializer.fromJson_v2(wrapper.get(CONTENT_KEY));
    }
    else if (Objects.equals(VERSION_THREE, wrapper.get(VERSION_KEY))) {
      return RequirementsCaptureSerializer.fromJson_v3(wrapper.get(CONTENT_KEY));
    }
    else if (Objects.equals(VERSION_FOUR, wrapper.get(VERSION_KEY))) {
      return RequirementsCaptureSerializer.fromJson_v4(wrapper.get(CONTENT_KEY));
    }
    else if (Objects.equals(VERSION_FIVE, wrapper.get(VERSION_KEY))) {
      return RequirementsCaptureSerializer.fromJson_v5(wrapper.get(CONTENT_KEY));
    }
    else {
      LOG.debug("Invalid Version");
      return null;
    }

  }

  /**
   * Both envelope keys must be present with non-null values.
   */
  private static boolean isValidWrapper(final Map<String, String> wrapper) {
    return wrapper != null && wrapper.get(VERSION_KEY) != null && wrapper.get(CONTENT_KEY) != null;
  }

  public static String toJson(final RequirementsCapture rc) {

    final Map<String, Object> contentMap = new HashMap<>();
    contentMap.put(REQUIREMENTS_CAPTURE_KEY, rc.getRequirementsCaptureString());
    // A null status is put as a null value. Since this Gson instance does not serialize nulls, the
    // key is dropped from the output, which is why fromJson_v5 checks containsKey.
    contentMap.put(STATUS_KEY, rc.getStatus() == null ? null : rc.getStatus().toString());
    contentMap.put(PERSONAS_KEY, rc.getPersonas());
    contentMap.put(APPLICATION_UUID_KEY, rc.getApplicationUuid());
    // Null entities become an empty set, and each entity is mapped to its DTO. A
    // RequirementsCaptureIx cannot be passed here, because its getEntities throws.
    Set<ReqCaptureEntityDto> dataModels = rc.getEntities() == null ? new HashSet<>() : rc.getEntities().stream()
        .map(ReqCaptureEntityDto::from).collect(Collectors.toSet());
    contentMap.put(DATA_MODELS_KEY, dataModels);

    // The content is serialized first, then embedded as a string, giving for example
    // {"version":"5.0","content":"{\"status\":\"EDITING\",...}"}.
    final String contentString = RequirementsCaptureSerializer.GSON_IMPL_CURRENT.toJson(contentMap);
    final Map<String, Object> wrapper = new HashMap<>();
    wrapper.put(VERSION_KEY, CURRENT_VERSION);
    wrapper.put(CONTENT_KEY, contentString);

    return RequirementsCaptureSerializer.GSON_IMPL_CURRENT.toJson(wrapper);
  }

  /*
   * Convert from Display to Stored Form
   */
  private static RequirementsCapture fromJson_v1(final String json) {

    // Uses the original Gson, so every number would come back as Double. Only strings and a string
    // list are read, and the casts throw ClassCastException if the payload holds other types.
    final Map<String, Object> v1Map = RequirementsCaptureSerializer.GSON_IMPL_ORIG.fromJson(
        json,
        new TypeToken<Map<String, Object>>() {}.getType());

    final RequirementsCapture rc = new RequirementsCapture();

    // We're converting to stored form here
    final String displayRcs = (String)v1Map.get(REQUIREMENTS_CAPTURE_KEY);
    // Up to 3.0, personas are stored as a plain list of names.
    final List<String> personas = (List<String>)v1Map.get(PERSONAS_KEY);

    rc.setPersonas(RequirementsCaptureSerializer.personaNamesToPersonaEntities_preV4(personas));
    rc.setApplicationUuid((String)v1Map.get(APPLICATION_UUID_KEY));
    // Only 1.0 content is in display form and needs converting to stored form.
    rc.setRequirementsCaptureString(DisplayToStoredForm569.convertFromV1(displayRcs));
    // Versions 1.0 and 2.0 carry no status, so every import starts as EDITING.
    rc.setStatus(Status.EDITING);
    setExplicitValues(rc);

    return rc;
  }

  /**
   * Same as the 1.0 reader, except the capture string is already in stored form and is copied as
   * is.
   */
  private static RequirementsCapture fromJson_v2(final String json) {
    final Map<String, Object> v2Map = RequirementsCaptureSerializer.GSON_IMPL_ORIG.fromJson(
        json,
        new TypeToken<Map<String, Object>>() {}.getType());

    final RequirementsCapture rc = new RequirementsCapture();
    rc.setApplicationUuid((String)v2Map.get(APPLICATION_UUID_KEY));
    rc.setRequirementsCaptureString((String)v2Map.get(REQUIREMENTS_CAPTURE_KEY));
    final List<String> personas = (List<String>)v2Map.get(PERSONAS_KEY);
    rc.setPersonas(RequirementsCaptureSerializer.personaNamesToPersonaEntities_preV4(personas));
    rc.setStatus(Status.EDITING);
    setExplicitValues(rc);

    return rc;
  }

  private static RequirementsCapture fromJson_v3(final String json) {
    final Map<String, Object> v3Map = RequirementsCaptureSerializer.GSON_IMPL_ORIG.fromJson(
        json,
        new TypeToken<Map<String, Object>>() {}.getType());

    final RequirementsCapture rc = new RequirementsCapture();
    rc.setApplicationUuid((String)v3Map.get(APPLICATION_UUID_KEY));
    rc.setRequirementsCaptureString((String)v3Map.get(REQUIREMENTS_CAPTURE_KEY));
    final List<String> personas = (List<String>)v3Map.get(PERSONAS_KEY);
    rc.setPersonas(RequirementsCaptureSerializer.personaNamesToPersonaEntities_preV4(personas));

    final String status = (String)v3Map.get(STATUS_KEY);
    // A missing status defaults to EDITING. A name that is not a Status constant makes valueOf
    // throw IllegalArgumentException.
    rc.setStatus(status == null ? Status.EDITING : Status.valueOf(status));

    setExplicitValues(rc);

    return rc;
  }

  private static RequirementsCapture fromJson_v4(final String json) {
    final Map<String, Object> v4Map = RequirementsCaptureSerializer.GSON_IMPL_POST_V4.fromJson(
        json,
        new TypeToken<Map<String, Object>>() {}.getType());

    final RequirementsCapture rc = new RequirementsCapture();
    rc.setApplicationUuid((String)v4Map.get(APPLICATION_UUID_KEY));
    rc.setRequirementsCaptureString((String)v4Map.get(REQUIREMENTS_CAPTURE_KEY));

    // The untyped persona list is written back to JSON and parsed as List<Persona> to get typed
    // objects. A missing key serializes as "null" and parses back to null.
    final List<Persona> personas = RequirementsCaptureSerializer.GSON_IMPL_POST_V4.fromJson(
        GSON_IMPL_CURRENT.toJson(v4Map.get(PERSONAS_KEY)),
        new TypeToken<List<Persona>>() {}.getType());

    rc.setPersonas(personas == null ? null : new HashSet<>(personas));

    // Unlike 3.0, there is no default here, so the status key must hold a valid Status name.
    rc.setStatus(Status.valueOf((String)v4Map.get(STATUS_KEY)));
    setExplicitValues(rc);

    return rc;
  }

  /**
   * Entities arrive as DTOs and are not persisted, so the result is a RequirementsCaptureIx rather
   * than a plain RequirementsCapture.
   */
  private static RequirementsCapture fromJson_v5(final String json) {
    final Map<String, Object> v5Map = RequirementsCaptureSerializer.GSON_IMPL_POST_V4.fromJson(
        json,
        new TypeToken<Map<String, Object>>() {}.getType());

    final RequirementsCaptureIx rcIx = new RequirementsCaptureIx();
    rcIx.setApplicationUuid((String)v5Map.get(APPLICATION_UUID_KEY));
    rcIx.setRequirementsCaptureString((String)v5Map.get(REQUIREMENTS_CAPTURE_KEY));

    final List<Persona> personas = RequirementsCaptureSerializer.GSON_IMPL_POST_V4.fromJson(
        RequirementsCaptureSerializer.GSON_IMPL_POST_V4.toJson(v5Map.get(PERSONAS_KEY)),
        new TypeToken<List<Persona>>() {}.getType());

    rcIx.setPersonas(personas == null ? null : new HashSet<>(personas));

    // A missing status is left null. The import helper's overrideNonImportableValues later sets
    // EDITING.
    if (v5Map.containsKey(STATUS_KEY)){
      rcIx.setStatus(Status.valueOf((String)v5Map.get(STATUS_KEY)));
    } else {
      rcIx.setStatus(null);
    }

    // The same write-then-parse round trip as for personas turns the untyped list into a
    // Set<ReqCaptureEntityDto>.
    Set<ReqCaptureEntityDto> dataModels = RequirementsCaptureSerializer.GSON_IMPL_POST_V4.fromJson(
        RequirementsCaptureSerializer.GSON_IMPL_POST_V4.toJson(v5Map.get(DATA_MODELS_KEY)),
        new TypeToken<Set<ReqCaptureEntityDto>>() {}.getType());

    // No timestamps are set here; the import helper stamps both with the current time.
    rcIx.setEntityDtos(dataModels);

    return rcIx;
  }

  @Deprecated(since = "5.0", forRemoval = false)
  private static void setExplicitValues(final RequirementsCapture rc) {
    // Both timestamps get the same instant, so they compare equal right after import.
    final long now = Instant.now().toEpochMilli();
    rc.setReqCaptureLastModifiedTs(now);
    rc.setDataModelLastModifiedTs(now);
  }

  private static Set<Persona> personaNamesToPersonaEntities_preV4(final List<String> personaNames) {
    // A null list gives null rather than an empty set. For example, ["Admin","Guest"] gives two
    // Persona objects carrying only those names.
    return personaNames == null ? null : personaNames.stream().map(name -> new Persona().name(name)).collect(Collectors.toSet());
  }

}
