/*
 * Runs the build-and-link function end to end through the host, after saving a YAML data model of
 * two tables and one one-to-many relationship and building with prefix BLT. The test checks the
 * returned ids against the record type service, the entity links, the created database tables and
 * the relationship on each record type. A second run and an application without a capture are
 * checked last.
 */
package com.torneno.requirementscapture.datamodel;

import static com.torneno.requirementscapture.HostSupport.call;
import static com.torneno.requirementscapture.HostSupport.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.record.entities.RecordRelationshipCfg;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.requirementscapture.HostSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class BuildAndLinkRecordTypesFnTest {

  /**
   * Reads the stored record type definition from the Spring context by uuid, to compare against
   * the function's map output.
   */
  static RecordTypeDefinition recordType(String uuid) throws Exception {
    return HostSupport.host().getContext().getBean(RecordTypeDefinitionService.class).getByUuid(uuid);
  }

  /**
   * Takes the part of the source uuid before the first "@" as the table name, which tableExists
   * then looks up.
   */
  static String table(RecordTypeDefinition recordType) {
    return recordType.getSourceConfiguration().getSourceUuid().split("@")[0];
  }

  /**
   * Asks the JDBC metadata for a table with exactly this name, and any row means it exists;
   * try-with-resources closes the result set and connection.
   */
  static boolean tableExists(String table) throws Exception {
    try (Connection connection = HostSupport.host().getContext().getBean(DataSource.class).getConnection();
        ResultSet rows = connection.getMetaData().getTables(null, null, table, null)) {
      return rows.next();
    }
  }

  @Test
  void buildsRecordTypesWithTablesLinksThemAndSetsTheRelationshipsOnBoth() throws Exception {
    String app = HostSupport.newApp();
    json("saveRequirements", app, "{}", "EDITING");
    // With "has: many ... via: SHOP_ID", the column SHOP_ID of BLT_SALE is the link back to
    // BLT_SHOP.
    json("requirements_capture_dataModel_saveUpdate", app, String.join("\n", "tables:",
        "  BLT_SHOP: {columns: {ID: {type: integer, constraints: [primary key]}, SHOP_NAME: {type: text}}}",
        "  BLT_SALE: {columns: {ID: {type: integer, constraints: [primary key]}, SHOP_ID: {type: integer}}}",
        "relationships:",
        "  - {table: BLT_SHOP, has: many, with: BLT_SALE, via: SHOP_ID}"));

    JsonObject result = json("requirements_capture_buildAndLinkRecordTypes_internal", app, "BLT", "ds-1").getAsJsonObject();
    // A positive id shows that a combined SQL document was stored.
    assertTrue(result.get("sqlDocumentId").getAsInt() > 0);
    Map<String, String> rtUuidByName = new HashMap<>();
    for (JsonElement rt : result.getAsJsonArray("generatedRecordTypes")) {
      // Each returned id must match the stored definition found by the returned uuid.
      assertEquals(recordType(rt.getAsJsonObject().get("uuid").getAsString()).getId().toString(), rt.getAsJsonObject().get("id").getAsString());
      rtUuidByName.put(rt.getAsJsonObject().get("name").getAsString(), rt.getAsJsonObject().get("uuid").getAsString());
    }
    // Names follow the conversion, so "BLT_SHOP" with prefix "BLT" becomes "BLT Blt Shop"; the
    // prefix is added again even though the table name already starts with it.
    assertEquals(Set.of("BLT Blt Shop", "BLT Blt Sale"), rtUuidByName.keySet());

    // The entities keep their names and are linked to their record types.
    JsonArray entities = json("requirements_capture_getEntities_internal", app).getAsJsonArray();
    for (JsonElement entity : entities) {
      String name = entity.getAsJsonObject().get("name").getAsString();
      JsonArray refs = entity.getAsJsonObject().getAsJsonArray("designObjectRefs");
      assertEquals(1, refs.size());
      // The entities keep their table names, so the name chooses which record type uuid to expect;
      // each entity has exactly one ref.
      assertEquals(rtUuidByName.get(name.equals("BLT_SHOP") ? "BLT Blt Shop" : "BLT Blt Sale"),
          refs.get(0).getAsJsonObject().get("designObjectUuid").getAsString());
      // This is the record type QName that the function's filter matches, which is why the second
      // run below skips these entities.
      assertEquals("{http://www.appian.com/ae/types/2009}RecordType", refs.get(0).getAsJsonObject().get("designObjectTypeQname").getAsString());
    }

    RecordTypeDefinition shop = recordType(rtUuidByName.get("BLT Blt Shop"));
    RecordTypeDefinition sale = recordType(rtUuidByName.get("BLT Blt Sale"));
    assertTrue(tableExists(table(shop)) && tableExists(table(sale)));
    RecordRelationshipCfg toShop = sale.getRecordRelationshipCfgs().stream()
        .filter(rel -> shop.getUuid().equals(rel.getTargetRecordTypeUuid())).findFirst().orElseThrow();
    RecordRelationshipCfg toSale = shop.getRecordRelationshipCfgs().stream()
        .filter(rel -> sale.getUuid().equals(rel.getTargetRecordTypeUuid())).findFirst().orElseThrow();
    // Sale points to shop as MANY_TO_ONE and shop to sale as ONE_TO_MANY, each named after the
    // camel-cased target table.
    assertEquals("MANY_TO_ONE bltShop", toShop.getRelationshipType() + " " + toShop.getRelationshipName());
    assertEquals("ONE_TO_MANY bltSale", toSale.getRelationshipType() + " " + toSale.getRelationshipName());

    // Linked entities are not built again.
    assertEquals("[]", json("requirements_capture_buildAndLinkRecordTypes_internal", app, "BLT", "ds-1")
        .getAsJsonObject().get("generatedRecordTypes").toString());
    // An application with no saved capture makes the function throw, and the host reports it as an
    // error line.
    assertEquals("ERROR: Requirements capture does not exist", call("requirements_capture_buildAndLinkRecordTypes_internal", HostSupport.newApp(), "BLT", "ds-1"));
  }
}
