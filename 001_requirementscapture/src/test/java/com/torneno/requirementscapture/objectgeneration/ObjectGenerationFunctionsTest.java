/*
 * Calls each object generation function by name with Java maps and lists as arguments and checks
 * the JSON reply, including ERROR replies for wrong argument counts and bad input. Generated names
 * depend on the objects that already exist. A taken name gets the next free numeric suffix for its
 * object type, and a persona or screen linked to an existing object of the matching type is
 * skipped. The record action tests build the per-action name entries, pass them with recipe JSON
 * to applyRecordActionRenames, and check that custom names replace the original ones. The last
 * test saves a data model for a fresh app, reads its entities back, and turns them into a node and
 * connector graph.
 */
package com.torneno.requirementscapture.objectgeneration;

import static com.torneno.requirementscapture.HostSupport.call;
import static com.torneno.requirementscapture.HostSupport.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.requirementscapture.HostSupport;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The object generation functions through the host; existing objects come from test resource designObjects.txt. */
class ObjectGenerationFunctionsTest {

  /**
   * A reference in the shape the functions read from designObjectRefs.
   */
  private static Map<String, Object> ref(String uuid) {
    return Map.of("designObjectUuid", uuid);
  }

  @Test
  void groupInfoFromPersonasSkipsLinkedPersonasAndDeconflictsNames() {
    // Manager has no link and becomes "OGT Manager2", matching what deconflictObjectName gives for
    // a group. Agent links to an existing group, so it is skipped, which is why index 2 is
    // missing. Customer's link points to an object that does not exist, so it is generated as if
    // unlinked. linkedPersonaIndex is 1-based.
    JsonElement groups = json("requirements_objectGeneration_getGroupInfoFromPersonas", List.of(
        Map.of("name", "manager", "description", "Manages cases"),
        Map.of("name", "agent", "description", "Works cases", "designObjectRefs", List.of(ref("ogt-group-3"))),
        Map.of("name", "customer", "description", "Opens cases", "designObjectRefs", List.of(ref("gone")))), "OGT");
    assertEquals(JsonParser.parseString("[{\"description\":\"Manages cases\",\"linkedPersonaIndex\":1,\"name\":\"OGT Manager2\"},"
        + "{\"description\":\"Opens cases\",\"linkedPersonaIndex\":3,\"name\":\"OGT Customer\"}]"), groups);
    // A persona with an empty name gives an error.
    assertTrue(call("requirements_objectGeneration_getGroupInfoFromPersonas", List.of(Map.of("name", "", "description", "")), "OGT")
        .startsWith("ERROR: "));
  }

  @Test
  void interfaceInfoFromScreensCountsOnlyInterfaceReferences() {
    // Case Details gets "OGT_CaseDetails1", with spaces removed, an underscore after the prefix
    // and a suffix. Home links to an existing interface and is skipped. New Case links only to a
    // group, which does not count as an interface, so it is still generated, with index 3.
    JsonElement interfaces = json("requirements_objectGeneration_getInterfaceInfoFromScreens", List.of(
        Map.of("screenInstance", Map.of("name", "Case Details", "description", "One case")),
        Map.of("screenInstance", Map.of("name", "Home", "description", "Start"), "designObjectRefs", List.of(ref("ogt-interface-2"))),
        Map.of("screenInstance", Map.of("name", "New Case", "description", "Opens one"), "designObjectRefs", List.of(ref("ogt-group-1")))),
        "OGT");
    assertEquals(JsonParser.parseString("[{\"description\":\"One case\",\"linkedScreenIndex\":1,\"name\":\"OGT_CaseDetails1\"},"
        + "{\"description\":\"Opens one\",\"linkedScreenIndex\":3,\"name\":\"OGT_NewCase\"}]"), interfaces);
    // One argument instead of two gives the argument count error.
    assertEquals("ERROR: Expected 2 parameter(s), but found 1", call("requirements_objectGeneration_getInterfaceInfoFromScreens", List.of()));
  }

  @Test
  void checkForExistingSiteGivesTheNameOnlyWhenFree() {
    // The site name is returned only when it is free. "OGT Support" gives null, so it is taken,
    // while "OGT Billing" is free.
    assertEquals("null", call("requirements_objectGeneration_checkForExistingSite", "Support", "OGT"));
    assertEquals("\"OGT Billing\"", call("requirements_objectGeneration_checkForExistingSite", "Billing", "OGT"));
    assertEquals("ERROR: Expected 2 parameter(s), but found 1", call("requirements_objectGeneration_checkForExistingSite", "Billing"));
  }

  @Test
  void deconflictObjectNameGivesTheNextFreeSuffix() {
    // The same name is taken as a group but free as an interface, so suffixes are counted per
    // type. The suffix is appended directly, with no separator.
    assertEquals("\"OGT Manager2\"", call("requirements_objectGeneration_deconflictObjectName", "OGT Manager", "Group"));
    assertEquals("\"OGT Manager\"", call("requirements_objectGeneration_deconflictObjectName", "OGT Manager", "Interface"));
    assertEquals("\"OGT_Cases1\"", call("requirements_objectGeneration_deconflictObjectName", "OGT_Cases", "Interface"));
    // An unknown type name gives an error.
    assertTrue(call("requirements_objectGeneration_deconflictObjectName", "OGT Manager", "NoType").startsWith("ERROR: "));
  }

  @Test
  void generateRecordActionNamesNamesEveryActionAndTheSummary() {
    // There are five keys, compared after sorting so that their order does not matter.
    JsonObject names = json("requirements_objectGeneration_generateRecordActionNames", "OGT", "support case").getAsJsonObject();
    assertEquals(List.of("summary", "createOrUpdate", "create", "update", "delete").stream().sorted().toList(),
        names.keySet().stream().sorted().toList());
    // Interface names join the prefix with an underscore and PascalCase words. Process model names
    // use spaces and keep the record name's case. customName starts equal to originalName, with
    // isInRenameMode false.
    assertEquals(JsonParser.parseString("{\"interface\":{\"originalName\":\"OGT_CreateOrUpdateSupportCase\",\"customName\":"
        + "\"OGT_CreateOrUpdateSupportCase\",\"isInRenameMode\":false},\"processModel\":{\"originalName\":"
        + "\"OGT Create or Update support case\",\"customName\":\"OGT Create or Update support case\",\"isInRenameMode\":false}}"),
        names.get("createOrUpdate"));
    assertEquals("OGT Delete support case", names.getAsJsonObject("delete").getAsJsonObject("processModel").get("originalName").getAsString());
    // summary has an interface name but no processModel entry.
    assertEquals(JsonParser.parseString("{\"interface\":{\"originalName\":\"OGT_SupportCaseSummary\",\"customName\":\"OGT_SupportCaseSummary\","
        + "\"isInRenameMode\":false}}"), names.get("summary"));
    assertEquals("ERROR: Expected 2 parameter(s), but found 1", call("requirements_objectGeneration_generateRecordActionNames", "OGT"));
  }

  @Test
  void getRecordActionKeysCollapsesCreateAndUpdate() {
    // create and update collapse into createOrUpdate. The output order is not the input order:
    // createOrUpdate comes before summary, and update comes before delete.
    assertEquals("[\"createOrUpdate\",\"summary\"]", call("requirements_objectGeneration_getRecordActionKeys", List.of("summary", "update", "create")));
    assertEquals("[\"update\",\"delete\"]", call("requirements_objectGeneration_getRecordActionKeys", List.of("delete", "update")));
    // A duplicate key gives an error.
    assertTrue(call("requirements_objectGeneration_getRecordActionKeys", List.of("delete", "delete")).startsWith("ERROR: "));
  }

  /**
   * Builds one action entry. A null process model name leaves processModel out, as
   * generateRecordActionNames does for summary.
   */
  private static Map<String, Object> names(String iface, String customIface, String pm, String customPm) {
    Map<String, Object> i = Map.of("originalName", iface, "customName", customIface, "isInRenameMode", false);
    return pm == null ? Map.of("interface", i)
        : Map.of("interface", i, "processModel", Map.of("originalName", pm, "customName", customPm, "isInRenameMode", false));
  }

  /**
   * The recipes go in as JSON strings under viewJson and actionJson. The entity is chosen by
   * recordTypeModifiedName.
   */
  private static String applyRenames(String viewJson, String actionJson, String recordType, List<String> workflows) {
    Map<String, Object> recordActions = Map.of(
        "createOrUpdate", names("OGT_CreateOrUpdateCase", "OGT_EditCase", "OGT Create or Update Case", "OGT Edit Case"),
        "delete", names("OGT_DeleteCase", "OGT_DeleteCase", "OGT Delete Case", "OGT Remove Case"),
        "summary", names("OGT_CaseSummary", "OGT_CaseOverview", null, null));
    // "OGT Other" sits first with no recordActions, so the lookup must match by name rather than
    // take the first entity.
    List<Map<String, Object>> entities = List.of(
        Map.of("recordTypeModifiedName", "OGT Other", "workflows", List.of("delete"), "recordActions", Map.of()),
        Map.of("recordTypeModifiedName", "OGT Case", "workflows", workflows, "recordActions", recordActions));
    return call("requirements_objectGeneration_applyRecordActionRenames", Map.of("viewJson", viewJson, "actionJson", actionJson),
        recordType, entities);
  }

  @Test
  void applyRecordActionRenamesRenamesTheSelectedObjects() {
    // The view holds two objects named OGT_CaseSummary. Only the first is renamed, to
    // OGT_CaseOverview.
    String view = "{\"bizModel\":{\"INTERFACE\":[{\"objects\":[{\"name\":\"OGT_CaseSummary\"},{\"name\":\"OGT_CaseSummary\"}]}]}}";
    String actions = "{\"bizModel\":{\"INTERFACE\":[{\"objects\":[{\"name\":\"OGT_CreateOrUpdateCase\"}]},{\"objects\":[{\"name\":\"OGT_DeleteCase\"}]}],"
        + "\"PROCESS_MODEL\":[{\"objects\":[{\"name\":\"OGT Create or Update Case\"}]},{\"objects\":[{\"name\":\"OGT Delete Case\"}]}]}}";
    String renamedActions = "{\"bizModel\":{\"INTERFACE\":[{\"objects\":[{\"name\":\"OGT_EditCase\"}]},{\"objects\":[{\"name\":\"OGT_DeleteCase\"}]}],"
        + "\"PROCESS_MODEL\":[{\"objects\":[{\"name\":\"OGT Edit Case\"}]},{\"objects\":[{\"name\":\"OGT Remove Case\"}]}]}}";
    // The reply is a JSON string that contains JSON, so getAsString unwraps it. The delete
    // interface keeps its name because its custom name equals the original.
    assertEquals("{\"views\":{\"bizModel\":{\"INTERFACE\":[{\"objects\":[{\"name\":\"OGT_CaseOverview\"},{\"name\":\"OGT_CaseSummary\"}]}]}},"
        + "\"actions\":" + renamedActions + "}",
        JsonParser.parseString(applyRenames(view, actions, "OGT Case", List.of("create", "update", "delete", "summary"))).getAsString());
    // No view recipe: the summary is left out and the actions are still renamed.
    assertEquals("{\"actions\":" + renamedActions + "}",
        JsonParser.parseString(applyRenames("null", actions, "OGT Case", List.of("create", "update", "delete", "summary"))).getAsString());
    // With only summary selected and no view recipe, the result is the text of an empty object.
    assertEquals("\"{}\"", applyRenames("null", actions, "OGT Case", List.of("summary")));
    // A record type that no entity matches gives an error that names it.
    assertEquals("ERROR: Could not find object generation data for record type OGT Missing",
        applyRenames(view, actions, "OGT Missing", List.of("summary")));
  }

  @Test
  void getObjectTemplateTextFillsTheBundleText() {
    // A given argument fills {0}. Without one, the placeholder is left in the text.
    assertEquals("\"Create Case\"", call("requirements_getObjectTemplateText", "recordActionTemplateRecipe.create.object.processModel.name.standardized", "Case"));
    assertEquals("\"Delete {0}\"", call("requirements_getObjectTemplateText", "recordActionTemplateRecipe.object.processModel.name.delete.standardized"));
    // An unknown key comes back wrapped in "???" rather than as an error.
    assertEquals("\"???no.such.key???\"", call("requirements_getObjectTemplateText", "no.such.key", "Case"));
    assertTrue(call("requirements_getObjectTemplateText").startsWith("ERROR: "));
  }

  @Test
  void composerToRecordTypeNameConversionCapitalizesEachPart() {
    // The name is split on underscores, and each part is capitalized with the rest of it
    // lowercased, then prefixed with the app prefix. A leading underscore gives an error.
    assertEquals("\"TESTAPP Composer Bundle Type\"", call("requirements_capture_composerToRecordTypeNameConversion_internal", "COMPOSER_BUNDLE_TYPE", "TESTAPP"));
    assertEquals("\"OGT Order Item\"", call("requirements_capture_composerToRecordTypeNameConversion_internal", "order_item", "OGT"));
    assertTrue(call("requirements_capture_composerToRecordTypeNameConversion_internal", "_ITEM", "OGT").startsWith("ERROR: "));
  }

  @Test
  void getDmNodesConnectorsGivesANodePerEntityAndAConnectorPerRelationship() {
    String app = HostSupport.newApp();
    json("saveRequirements", app, "{}", "EDITING");
    // There are three tables. OGT_CLIENT has many OGT_ORDER rows via CLIENT_ID, and OGT_ORDER has
    // one OGT_BILL via ORDER_ID.
    json("requirements_capture_dataModel_saveUpdate", app, String.join("\n", "tables:",
        "  OGT_CLIENT: {columns: {ID: {type: integer, constraints: [primary key]}}}",
        "  OGT_ORDER: {columns: {ID: {type: integer, constraints: [primary key]}, CLIENT_ID: {type: integer}}}",
        "  OGT_BILL: {columns: {ID: {type: integer, constraints: [primary key]}, ORDER_ID: {type: integer}}}",
        "relationships:",
        "  - {table: OGT_CLIENT, has: many, with: OGT_ORDER, via: CLIENT_ID}",
        "  - {table: OGT_ORDER, has: one, with: OGT_BILL, via: ORDER_ID}"));
    JsonArray entities = json("requirements_capture_getEntities_internal", app).getAsJsonArray();
    // Maps entity name to id so that the expected connectors can be built whatever order the
    // entities come in.
    Map<String, String> uuids = new HashMap<>();
    entities.forEach(e -> uuids.put(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject().get("id").getAsString()));

    // There is one node per entity, whose label is the entity name and whose id is the entity id.
    JsonObject graph = json("requirements_capture_objectgeneration_getDmNodesConnectors", entities).getAsJsonObject();
    assertEquals(3, graph.getAsJsonArray("nodes").size());
    JsonObject node = graph.getAsJsonArray("nodes").get(0).getAsJsonObject();
    assertEquals(entities.get(0).getAsJsonObject().get("name"), node.get("label"));
    assertEquals(entities.get(0).getAsJsonObject().get("id"), node.get("id"));
    assertEquals("http://localhost:8080/suite/recordtypedesigner/img/database_source.svg", node.get("image").getAsString());
    // Each connector starts at the table that holds the key column and ends at the other table.
    // "has many" gets the many-to-one icon and "has one" gets the one-to-one icon. Both lists are
    // sorted by text, so connector order is not asserted.
    assertEquals(JsonParser.parseString("[{\"startNodeId\":\"" + uuids.get("OGT_ORDER") + "\",\"endNodeId\":\"" + uuids.get("OGT_CLIENT")
        + "\",\"icon\":\"http://localhost:8080/suite/recordtypedesigner/img/manyToOne_relationship.svg\"},"
        + "{\"startNodeId\":\"" + uuids.get("OGT_BILL") + "\",\"endNodeId\":\"" + uuids.get("OGT_ORDER")
        + "\",\"icon\":\"http://localhost:8080/suite/recordtypedesigner/img/oneToOne_relationship.svg\"}]").getAsJsonArray().asList()
        .stream().sorted(Comparator.comparing(JsonElement::toString)).toList(),
        graph.getAsJsonArray("connectors").asList().stream().sorted(Comparator.comparing(JsonElement::toString)).toList());

    // An id that is not a UUID makes the call fail.
    entities.get(0).getAsJsonObject().addProperty("id", "not-a-uuid");
    assertTrue(call("requirements_capture_objectgeneration_getDmNodesConnectors", entities).startsWith("ERROR: "));
  }
}
