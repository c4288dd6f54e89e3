/*
 * Drives the data-model jobs by name through HostSupport and checks their JSON or string replies.
 * It covers generating a model from a canned copilot reply and polling for the result, saving
 * YAML, reading entities back, building ERD widget data, checking whether the model is outdated or
 * initialized, and the create, update and delete entity reactions. Most tests start from a new
 * application with a saved capture from appWithCapture; appWithModel also saves MODEL. A reply
 * call must come before generateAndRetrieve, because the generate job answers with whatever canned
 * text was last given for that copilot key.
 */
package com.torneno.requirementscapture.datamodel;

import static com.torneno.requirementscapture.HostSupport.call;
import static com.torneno.requirementscapture.HostSupport.json;
import static com.torneno.requirementscapture.HostSupport.newApp;
import static com.torneno.requirementscapture.HostSupport.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.host.Host;
import com.torneno.requirementscapture.HostSupport;
import com.torneno.requirementscapture.RequirementsCaptureSpringConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The data-model jobs through the host, each call in its own transaction. */
class DataModelJobsTest {
  /**
   * Minimal plan JSON with one ACTIVITY named Orders and an empty stepsOrActions list; every
   * generate call sends it unchanged.
   */
  private static final String PLAN = "[{\"requirementType\":\"ACTIVITY\",\"name\":\"Orders\",\"stepsOrActions\":[]}]";
  /**
   * Two tables, with ORDER.CUSTOMER_ID marked as a foreign key, and one relationship "CUSTOMER has
   * many ORDER via CUSTOMER_ID". The tests expect this to come back as a MANY_TO_ONE outbound
   * relationship from ORDER.CUSTOMER_ID to CUSTOMER.ID.
   */
  private static final String MODEL = "tables:\n"
      + "  CUSTOMER:\n    columns:\n      ID: {type: integer, constraints: [primary key]}\n      NAME: {type: text}\n"
      + "  ORDER:\n    columns:\n      ID: {type: integer, constraints: [primary key]}\n"
      + "      CUSTOMER_ID: {type: integer, constraints: [foreign key]}\n"
      + "relationships:\n  - {table: CUSTOMER, has: many, with: ORDER, via: CUSTOMER_ID}\n";

  /**
   * Saves an empty capture "{}" in EDITING status; without a saved capture the jobs answer with
   * "Requirements capture does not exist" errors instead.
   */
  private static String appWithCapture() {
    String app = newApp();
    assertEquals("true", call("saveRequirements", app, "{}", "EDITING"));
    return app;
  }

  /**
   * After this the app has a stored model, so dataModelInitialized is true and a later generate
   * takes the refresh path.
   */
  private static String appWithModel() {
    String app = appWithCapture();
    assertEquals("true", call("requirements_capture_dataModel_saveUpdate", app, MODEL));
    return app;
  }

  /**
   * Polls at most 100 times with 50 ms pauses, about 5 s in all, and returns the first reply whose
   * status is not PENDING, such as SUCCESS or FAIL.
   */
  private static JsonObject retrieve(String id, String app) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      JsonObject out = json("requirements_capture_retrieveRecommendedDataModel", id, app).getAsJsonObject();
      if (!"PENDING".equals(out.get("status").getAsString())) {
        return out;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("still pending");
  }

  /**
   * The generate reply carries only lmResponseRetrievalId; that id, together with the same app, is
   * the key the retrieve job is polled with.
   */
  private static JsonObject generateAndRetrieve(String app) throws InterruptedException {
    JsonObject asked = json("requirements_capture_generateRecommendedDataModel", app, PLAN).getAsJsonObject();
    return retrieve(asked.get("lmResponseRetrievalId").getAsString(), app);
  }

  /**
   * Only meaningful for an app with a capture; for an unknown app the job returns an "ERROR:"
   * string, which getAsJsonArray cannot read.
   */
  private static JsonArray entities(String app) {
    return json("requirements_capture_getEntities_internal", app).getAsJsonArray();
  }

  /**
   * Returns the first item whose name matches exactly, case included. When none matches it fails
   * with the whole array in the message, so a missing entity shows what was returned.
   */
  private static JsonObject find(JsonArray items, String name) {
    for (JsonElement item : items) {
      if (item.getAsJsonObject().get("name").getAsString().equals(name)) {
        return item.getAsJsonObject();
      }
    }
    throw new AssertionError("no " + name + " in " + items);
  }

  private static JsonObject attr(JsonArray entities, String entity, String attribute) {
    return find(find(entities, entity).getAsJsonArray("attributes"), attribute);
  }

  /**
   * Keeps the array order, so comparing against a List also checks the order in which the job
   * returns entities.
   */
  private static List<String> names(JsonArray items) {
    List<String> names = new ArrayList<>();
    items.forEach(item -> names.add(item.getAsJsonObject().get("name").getAsString()));
    return names;
  }

  private static String id(JsonObject item) {
    return item.get("id").getAsString();
  }

  @Test
  void firstModelFromTheReplyIsSaved() throws InterruptedException {
    String app = appWithCapture();
    // The YAML sits inside erd tags after a thought block; the job is expected to read only the
    // erd part.
    reply("captureDataModelUuid", "<thought>plan</thought>\n<erd>\n" + MODEL + "</erd>");
    JsonObject out = generateAndRetrieve(app);
    assertEquals("SUCCESS", out.get("status").getAsString());
    // No earlier model exists, so the first recommendation is saved straight away rather than only
    // suggested.
    assertTrue(out.get("changesApplied").getAsBoolean());
    assertTrue(out.get("updatePrompt").getAsString().startsWith("tables:"));
    JsonArray saved = entities(app);
    assertEquals(List.of("CUSTOMER", "ORDER"), names(saved));
    // The relationship is stored on the many side: ORDER.CUSTOMER_ID points at CUSTOMER.ID, and
    // "has many" becomes MANY_TO_ONE.
    JsonObject rel = attr(saved, "ORDER", "CUSTOMER_ID").getAsJsonArray("outboundRelationships").get(0).getAsJsonObject();
    assertEquals(id(attr(saved, "CUSTOMER", "ID")), rel.get("targetAttributeId").getAsString());
    assertEquals("MANY_TO_ONE", rel.get("type").getAsString());
    // For an app without a capture, the generate job reports the error in the errorDesc field of
    // its JSON reply rather than as an "ERROR:" string.
    assertEquals("Requirements capture does not exist (request)",
        json("requirements_capture_generateRecommendedDataModel", newApp(), PLAN).getAsJsonObject().get("errorDesc").getAsString());
  }

  @Test
  void malformedFirstModelFailsAndSavesNothing() throws InterruptedException {
    String app = appWithCapture();
    // Unparsable YAML with no tags at all.
    reply("captureDataModelUuid", "tables: [x");
    JsonObject out = generateAndRetrieve(app);
    assertEquals("FAIL", out.get("status").getAsString());
    // The job finished (complete is true) but failed. It saved no entities and set no timestamp,
    // so the model still counts as not initialized.
    assertTrue(out.get("complete").getAsBoolean());
    assertFalse(out.get("changesApplied").getAsBoolean());
    assertEquals("Processing error: Invalid data model YAML", out.get("errorDesc").getAsString());
    assertEquals(0, entities(app).size());
    assertEquals("false", call("requirements_capture_dataModelInitialized", app));
  }

  @Test
  void outdatedCaptureGetsSuggestionsNoUpdatesOrTheError() throws InterruptedException {
    String app = appWithModel();
    // Ensures the capture is saved strictly later than the model, so the model counts as outdated
    // and the refresh copilot key is used.
    Thread.sleep(5);
    call("saveRequirements", app, "{\"changed\"}", "EDITING");
    // The refresh reply uses result tags, and NAME is swapped for PHONE so the suggestion differs
    // by one column.
    reply("captureDataModelRefreshUuid", "<result>\n" + MODEL.replace("NAME: {type: text}", "PHONE: {type: text}") + "</result>");
    JsonObject out = generateAndRetrieve(app);
    assertEquals("SUCCESS", out.get("status").getAsString());
    // On the outdated path the job only suggests: entities holds the suggested model,
    // entityAndSuggestedChanges holds the per-entity diff, and the stored NAME column stays.
    assertFalse(out.get("changesApplied").getAsBoolean());
    assertEquals(List.of("CUSTOMER", "ORDER"), names(out.getAsJsonArray("entities")));
    JsonObject customer = find(out.getAsJsonArray("entityAndSuggestedChanges"), "CUSTOMER");
    assertEquals("Existing", customer.get("type").getAsString());
    assertEquals("[\"NAME\"]", customer.get("removedFields").toString());
    assertEquals("[\"PHONE\"]", customer.get("addedFields").toString());
    assertTrue(attr(entities(app), "CUSTOMER", "NAME").isJsonObject());

    // The NO_UPDATES marker is echoed as updatePrompt and yields no suggested changes.
    reply("captureDataModelRefreshUuid", "<thought>same</thought><result>NO_UPDATES</result>");
    out = generateAndRetrieve(app);
    assertEquals("SUCCESS", out.get("status").getAsString());
    assertEquals("NO_UPDATES", out.get("updatePrompt").getAsString());
    assertEquals(0, out.getAsJsonArray("entityAndSuggestedChanges").size());

    // With no canned reply the job fails with the title "Query Error" and names the copilot key in
    // the description.
    reply("captureDataModelRefreshUuid", null);
    out = generateAndRetrieve(app);
    assertEquals("FAIL", out.get("status").getAsString());
    assertFalse(out.get("changesApplied").getAsBoolean());
    assertEquals("Query Error", out.get("errorTitle").getAsString());
    assertTrue(out.get("errorDesc").getAsString().startsWith("No reply from copilot captureDataModelRefreshUuid"));
  }

  @Test
  void copilotToggleOffGivesTheMessageAndTheStoredModel() {
    // Touches HostSupport's host before the properties are read. enabled must be non-null when the
    // finally block runs, since System.setProperty rejects a null value.
    HostSupport.host();
    String enabled = System.getProperty("rc.features.enabled");
    String url = System.getProperty("rc.jdbc.url");
    // With the toggle property cleared, the feature counts as disabled. A separate named in-memory
    // H2 database keeps this host's data apart; DB_CLOSE_DELAY=-1 keeps that database alive while
    // it has no open connection.
    System.clearProperty("rc.features.enabled");
    System.setProperty("rc.jdbc.url", "jdbc:h2:mem:copilotoff;DB_CLOSE_DELAY=-1");
    try (Host off = new Host(RequirementsCaptureSpringConfig.class)) {
      assertEquals("true", off.call("saveRequirements [\"app-off\", \"{}\", \"EDITING\"]"));
      // With the toggle off, generate returns a null retrieval id and no title, only the disabled
      // message.
      assertEquals("{\"lmResponseRetrievalId\":null,\"errorTitle\":null,\"errorDesc\":\"AI Copilot feature toggle is disabled\"}",
          off.call("requirements_capture_generateRecommendedDataModel [\"app-off\", \"[]\"]"));
      // Even with a random retrieval id, retrieve answers SUCCESS when the toggle is off.
      JsonObject out = JsonParser.parseString(off.call("requirements_capture_retrieveRecommendedDataModel [\""
          + UUID.randomUUID() + "\", \"app-off\"]")).getAsJsonObject();
      assertEquals("SUCCESS", out.get("status").getAsString());
    } finally {
      // Restores both properties so later tests see the configuration they started with; a URL
      // that was absent is cleared rather than set.
      System.setProperty("rc.features.enabled", enabled);
      if (url == null) {
        System.clearProperty("rc.jdbc.url");
      } else {
        System.setProperty("rc.jdbc.url", url);
      }
    }
  }

  @Test
  void getEntitiesGivesTheStoredModel() {
    JsonArray saved = entities(appWithModel());
    assertEquals(List.of("CUSTOMER", "ORDER"), names(saved));
    List<String> attributes = names(find(saved, "CUSTOMER").getAsJsonArray("attributes"));
    // The two declared columns come first in either order, then the five tracking columns in a
    // fixed order, so CUSTOMER has seven attributes.
    assertEquals(Set.of("ID", "NAME"), Set.copyOf(attributes.subList(0, 2)));
    assertEquals(List.of("CREATED_BY", "CREATED_ON", "MODIFIED_BY", "MODIFIED_ON", "IS_ACTIVE"), attributes.subList(2, 7));
    assertEquals("ERROR: Requirements capture does not exist", call("requirements_capture_getEntities_internal", newApp()));
  }

  @Test
  void erdWidgetDataHasOneConnectorPerRelationship() {
    JsonArray saved = entities(appWithModel());
    // The widget data arrives as a JSON string inside the JSON reply, so it is parsed a second
    // time.
    JsonObject erd = JsonParser.parseString(json("requirements_capture_getErdWidgetData", saved).getAsString()).getAsJsonObject();
    assertEquals("/suite", erd.get("contextPath").getAsString());
    JsonArray connectors = erd.getAsJsonObject("nodesAndConnectors").getAsJsonArray("connectors");
    // One relationship gives one connector. It runs from the many-side entity ORDER to CUSTOMER
    // and names CUSTOMER.ID as the target attribute.
    assertEquals(1, connectors.size());
    JsonObject connector = connectors.get(0).getAsJsonObject();
    assertEquals(id(find(saved, "ORDER")), connector.get("sourceNodeId").getAsString());
    assertEquals(id(find(saved, "CUSTOMER")), connector.get("targetNodeId").getAsString());
    assertEquals(id(attr(saved, "CUSTOMER", "ID")), connector.get("targetAttributeId").getAsString());
  }

  @Test
  void modelIsOutdatedOnlyAfterThePlanChanges() throws InterruptedException {
    String app = appWithCapture();
    // A capture with no model is not outdated, and saving a model keeps it current. Only a capture
    // saved after the model makes it outdated.
    assertEquals("false", call("requirements_capture_isDataModelOutdated", app));
    call("requirements_capture_dataModel_saveUpdate", app, MODEL);
    assertEquals("false", call("requirements_capture_isDataModelOutdated", app));
    Thread.sleep(5);
    call("saveRequirements", app, "{\"changed\"}", "EDITING");
    assertEquals("true", call("requirements_capture_isDataModelOutdated", app));
    // A whitespace-only appUuid counts as empty and is rejected with an "ERROR:" string.
    assertEquals("ERROR: Invalid input: appUuid must not be empty", call("requirements_capture_isDataModelOutdated", " "));
  }

  @Test
  void attributeTypesAreTheEnumNames() {
    // The types come back as a JSON array of names in this exact order.
    assertEquals("[\"TEXT\",\"INTEGER\",\"DECIMAL\",\"DATE\",\"DATETIME\",\"BOOLEAN\",\"USERNAME\",\"GROUP\",\"LONG_TEXT\","
        + "\"XL_TEXT\",\"DOCUMENT\"]", call("requirements_capture_dataModel_attribute_Types"));
  }

  @Test
  void updateTimestampReturnsAndStoresNow() {
    String app = appWithCapture();
    // The returned value is epoch milliseconds taken during the call, so it lies between the two
    // clock readings around it.
    long before = System.currentTimeMillis();
    long ts = json("requirements_capture_updateDataModelTimestamp", app).getAsLong();
    assertTrue(ts >= before && ts <= System.currentTimeMillis(), "timestamp " + ts);
    assertEquals("true", call("requirements_capture_dataModelInitialized", app));
    // An app with no capture has nowhere to store the timestamp, so the job answers with an
    // "ERROR:" string.
    assertTrue(call("requirements_capture_updateDataModelTimestamp", newApp()).startsWith("ERROR: "));
  }

  @Test
  void dataModelInitializedOnceATimestampIsSet() {
    String app = appWithCapture();
    // Only an existing capture without a model timestamp reports false; an app with no capture at
    // all reports true.
    assertEquals("false", call("requirements_capture_dataModelInitialized", app));
    assertEquals("true", call("requirements_capture_dataModelInitialized", newApp()));
    assertEquals("true", call("requirements_capture_dataModelInitialized", appWithModel()));
  }

  /**
   * Builds one attribute map for the reactions, with isUnique mirroring isPrimaryKey. The Map.of
   * result is copied into a HashMap because Map.of is immutable and rejects null values, so the
   * optional relationship has to be added with put. The relationship is a single map, not a list.
   */
  private static Map<String, Object> attribute(String id, String name, String type, boolean pk, Object target) {
    Map<String, Object> attr = new java.util.HashMap<>(Map.of("id", id, "name", name, "type", type, "isPrimaryKey", pk, "isUnique", pk));
    if (target != null) {
      attr.put("outboundRelationships", Map.of("targetAttributeId", target));
    }
    return attr;
  }

  /** Customer(id, fullName) and Order(id, customerId -> Customer.id) made by the create reaction. */
  private static JsonArray createCustomerAndOrder(String app) {
    // An empty id marks a new attribute. The reaction returns the created entity with its assigned
    // attribute ids, and Order's customerId uses Customer's new id as its relationship target.
    JsonObject customer = json("requirements_dataModel_createEntityReaction", app, Map.of("name", "Customer", "attributes",
        List.of(attribute("", "id", "INTEGER", true, null), attribute("", "fullName", "TEXT", false, null)))).getAsJsonObject();
    json("requirements_dataModel_createEntityReaction", app, Map.of("name", "Order", "attributes",
        List.of(attribute("", "id", "INTEGER", true, null),
            attribute("", "customerId", "INTEGER", false, id(find(customer.getAsJsonArray("attributes"), "id"))))));
    return entities(app);
  }

  @Test
  void createReactionLinksToAnExistingAttributeAndStoresTheTimestamp() {
    String app = appWithCapture();
    JsonArray saved = createCustomerAndOrder(app);
    JsonObject rel = attr(saved, "Order", "customerId").getAsJsonArray("outboundRelationships").get(0).getAsJsonObject();
    assertEquals(id(attr(saved, "Customer", "id")), rel.get("targetAttributeId").getAsString());
    assertEquals("MANY_TO_ONE", rel.get("type").getAsString());
    assertEquals("true", call("requirements_capture_dataModelInitialized", app));
    // This attribute has no id or key flags; the reaction still accepts it and links it
    // MANY_TO_ONE to Customer.id.
    json("requirements_dataModel_createEntityReaction", app, Map.of("name", "Invoice", "attributes", List.of(Map.of("name", "payer",
        "type", "INTEGER", "outboundRelationships", Map.of("targetAttributeId", id(attr(saved, "Customer", "id")))))));
    rel = attr(entities(app), "Invoice", "payer").getAsJsonArray("outboundRelationships").get(0).getAsJsonObject();
    assertEquals("MANY_TO_ONE", rel.get("type").getAsString());
    // Names are compared without regard to case, so "customer" clashes with "Customer".
    assertEquals("ERROR: Entity name cannot match an existing entity", call("requirements_dataModel_createEntityReaction", app,
        Map.of("name", "customer", "attributes", List.of())));
  }

  @Test
  void updateReactionRenamesAddsAndDropsRelationshipsThatNoLongerFit() {
    String app = appWithCapture();
    JsonArray saved = createCustomerAndOrder(app);
    String customerId = id(attr(saved, "Customer", "id"));
    JsonObject order = find(saved, "Order");
    // The update reaction takes no app argument. It keeps the entity id and the ids of listed
    // attributes, even when renamed (customerId becomes customer), and adds the attribute with an
    // empty id as new.
    json("requirements_dataModel_updateEntityReaction", Map.of("id", id(order), "name", "Orders", "designObjectRefs", List.of(),
        "attributes", List.of(attribute(id(attr(saved, "Order", "id")), "id", "INTEGER", true, null),
            attribute(id(attr(saved, "Order", "customerId")), "customer", "INTEGER", false, customerId),
            attribute("", "notes", "LONG_TEXT", false, null))));
    JsonArray updated = entities(app);
    assertEquals(id(order), id(find(updated, "Orders")));
    assertEquals(id(attr(saved, "Order", "customerId")), id(attr(updated, "Orders", "customer")));
    assertEquals(1, attr(updated, "Orders", "customer").getAsJsonArray("outboundRelationships").size());
    assertEquals("LONG_TEXT", attr(updated, "Orders", "notes").get("type").getAsString());

    // Customer.id changes from INTEGER to TEXT. The INTEGER customer link from Orders no longer
    // fits, so it disappears from both ends.
    json("requirements_dataModel_updateEntityReaction", Map.of("id", id(find(saved, "Customer")), "name", "Customer",
        "designObjectRefs", List.of(), "attributes", List.of(attribute(customerId, "id", "TEXT", true, null))));
    updated = entities(app);
    assertEquals(0, attr(updated, "Customer", "id").getAsJsonArray("inboundRelationships").size());
    assertEquals(0, attr(updated, "Orders", "customer").getAsJsonArray("outboundRelationships").size());
    // A request without designObjectRefs gets the reply "null".
    assertEquals("null", call("requirements_dataModel_updateEntityReaction", Map.of("id", id(order), "name", "X", "attributes", List.of())));
  }

  @Test
  void deleteReactionRemovesTheEntityAndItsRelationships() {
    String app = appWithCapture();
    JsonArray saved = createCustomerAndOrder(app);
    // Deleting Customer also removes the relationship that Order.customerId had to it. An id that
    // is not a UUID gives an "ERROR:" string.
    assertEquals("{\"success\":true,\"value\":true}", call("requirements_dataModel_deleteEntityReaction", id(find(saved, "Customer"))));
    JsonArray left = entities(app);
    assertEquals(List.of("Order"), names(left));
    assertEquals(0, attr(left, "Order", "customerId").getAsJsonArray("outboundRelationships").size());
    assertTrue(call("requirements_dataModel_deleteEntityReaction", "not-a-uuid").startsWith("ERROR: "));
  }

  @Test
  void saveUpdateReplacesTheModelKeepingTheUuidsThatStay() {
    String app = appWithModel();
    JsonArray before = entities(app);
    // The new YAML keeps CUSTOMER, drops ORDER and adds PRODUCT with no relationships. UUIDs are
    // reused by entity name and by entity-plus-attribute name, so CUSTOMER.NAME keeps its id while
    // PRODUCT.ID gets a new one although ORDER.ID had the same column name.
    assertEquals("true", call("requirements_capture_dataModel_saveUpdate", app, "tables:\n"
        + "  CUSTOMER:\n    columns:\n      ID: {type: integer, constraints: [primary key]}\n      NAME: {type: long_text}\n"
        + "  PRODUCT:\n    columns:\n      ID: {type: integer, constraints: [primary key]}\n"));
    JsonArray after = entities(app);
    assertEquals(List.of("CUSTOMER", "PRODUCT"), names(after));
    assertEquals(id(find(before, "CUSTOMER")), id(find(after, "CUSTOMER")));
    assertEquals(id(attr(before, "CUSTOMER", "NAME")), id(attr(after, "CUSTOMER", "NAME")));
    assertEquals("LONG_TEXT", attr(after, "CUSTOMER", "NAME").get("type").getAsString());
    assertEquals(0, attr(after, "CUSTOMER", "ID").getAsJsonArray("inboundRelationships").size());
    assertNotEquals(id(attr(before, "ORDER", "ID")), id(attr(after, "PRODUCT", "ID")));
    // Unparsable YAML is refused with this error string.
    assertEquals("ERROR: Failed to save new datamodel", call("requirements_capture_dataModel_saveUpdate", app, "tables: [x"));
    // The inserted "several" entry sits in front of the original "many" entry for the same
    // columns, and the test expects one outbound relationship from ORDER.CUSTOMER_ID.
    assertEquals("true", call("requirements_capture_dataModel_saveUpdate", app, MODEL.replace("relationships:\n",
        "relationships:\n  - {table: CUSTOMER, has: several, with: ORDER, via: CUSTOMER_ID}\n")));
    assertEquals(1, attr(entities(app), "ORDER", "CUSTOMER_ID").getAsJsonArray("outboundRelationships").size());
  }

}
