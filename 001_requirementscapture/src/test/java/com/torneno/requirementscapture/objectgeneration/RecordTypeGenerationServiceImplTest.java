/*
 * Saves a YAML data model for an app, runs the host's build-and-link function over two runs of it,
 * and checks the resulting relationships, field configurations and database foreign keys. build
 * records every generated record type in the names and uuids maps, and rt, relationships and table
 * depend on those maps, so build must run before any lookup by name. relationships renders a
 * record type's relationships as sorted text, so one string comparison covers them all.
 * foreignKeysAndColumn asks JDBC metadata which foreign keys and columns the generated tables
 * actually have.
 */
package com.torneno.requirementscapture.objectgeneration;

import static com.torneno.requirementscapture.HostSupport.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torneno.record.KnownRecordType;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.record.entities.RecordSourceFieldCfg;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.requirementscapture.HostSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** Relationships set by generateAndLinkRecordTypes, run through the host's build-and-link function. */
class RecordTypeGenerationServiceImplTest {
  private static final RecordTypeDefinitionService RECORD_TYPES = HostSupport.host().getContext().getBean(RecordTypeDefinitionService.class);

  /** Record type name (without "RTG ") by uuid, for all record types built so far. */
  private final Map<String, String> names = new HashMap<>(Map.of(
      KnownRecordType.USERS_RECORD_TYPE.getUuid(), "users", KnownRecordType.DOCUMENTS_RECORD_TYPE.getUuid(), "documents"));
  /** Record type uuid by name (without "RTG "). */
  private final Map<String, String> uuids = new HashMap<>();

  private void build(String app, String yaml) {
    // The build call receives no YAML, so it works from the model that this call stored.
    json("requirements_capture_dataModel_saveUpdate", app, yaml);
    JsonObject result = json("requirements_capture_buildAndLinkRecordTypes_internal", app, "RTG", "ds-1").getAsJsonObject();
    for (JsonElement rt : result.getAsJsonArray("generatedRecordTypes")) {
      // Drops the first four characters, the "RTG " prefix, so "RTG Rtg Client" is stored as "Rtg
      // Client"; a later run overwrites the entries for any name it builds again.
      String name = rt.getAsJsonObject().get("name").getAsString().substring(4);
      names.put(rt.getAsJsonObject().get("uuid").getAsString(), name);
      uuids.put(name, rt.getAsJsonObject().get("uuid").getAsString());
    }
  }

  private RecordTypeDefinition rt(String name) throws Exception {
    return RECORD_TYPES.getByUuid(uuids.get(name));
  }

  /**
   * Resolves a field uuid to its source field name among the source and custom fields, giving "?"
   * when none matches, so a broken link shows up in the compared text instead of throwing.
   */
  private String field(RecordTypeDefinition rt, String uuid) {
    return rt.getSourceConfiguration().getSourceAndCustomFields().stream().filter(f -> f.getUuid().equals(uuid))
        .map(RecordSourceFieldCfg::getSourceFieldName).findFirst().orElse("?");
  }

  /**
   * Each relationship as "TYPE name source field -> target type.field", sorted, then the number of
   * field cfgs; those to the users record type only if withUsers.
   */
  private String relationships(String name, boolean withUsers) throws Exception {
    RecordTypeDefinition rt = rt(name);
    List<String> rels = new ArrayList<>();
    for (var rel : rt.getRecordRelationshipCfgs()) {
      // Users links such as createdByUser and modifiedByUser are left out unless requested, which
      // keeps most expected strings short.
      if (!withUsers && KnownRecordType.USERS_RECORD_TYPE.getUuid().equals(rel.getTargetRecordTypeUuid())) {
        continue;
      }
      String target = names.getOrDefault(rel.getTargetRecordTypeUuid(), "?");
      // Only generated record types can be loaded by name, so only their target field uuid becomes
      // a field name; for the users and documents targets the raw uuid is printed, e.g.
      // SYSTEM_RECORD_TYPE_USER_FIELD_username.
      String targetField = uuids.containsKey(target) ? field(rt(target), rel.getTargetRecordTypeFieldUuid()) : rel.getTargetRecordTypeFieldUuid();
      rels.add(String.format("%s %s %s -> %s.%s", rel.getRelationshipType(), rel.getRelationshipName(), field(rt, rel.getSourceRecordTypeFieldUuid()),
          target, targetField));
    }
    // Sorting makes the text independent of the order in which the definition stores its
    // relationships.
    return String.join("; ", rels.stream().sorted().toList()) + "; fieldCfgs " + rt.getFieldCfgs().size();
  }

  /**
   * Lists the table's imported keys as "fkColumn->pkTable.pkColumn", then appends whether the
   * named column exists, e.g. "client_id->T.id, client_id exists". Names go to the metadata calls
   * as given, with no catalog or schema.
   */
  private static String foreignKeysAndColumn(String table, String column) throws Exception {
    List<String> keys = new ArrayList<>();
    try (Connection connection = HostSupport.host().getContext().getBean(DataSource.class).getConnection()) {
      try (ResultSet rows = connection.getMetaData().getImportedKeys(null, null, table)) {
        while (rows.next()) {
          keys.add(rows.getString("FKCOLUMN_NAME") + "->" + rows.getString("PKTABLE_NAME") + "." + rows.getString("PKCOLUMN_NAME"));
        }
      }
      try (ResultSet rows = connection.getMetaData().getColumns(null, null, table, column)) {
        keys.add(column + (rows.next() ? " exists" : " missing"));
      }
    }
    return String.join(", ", keys);
  }

  private String table(String name) throws Exception {
    // The part of the source uuid before the first "@" is taken as the table name; a uuid without
    // "@" is used whole.
    return rt(name).getSourceConfiguration().getSourceUuid().split("@")[0];
  }

  @Test
  void setsRelationshipsOnBothEndsSkipsFailedEntitiesAndExtendsExistingRecordTypes() throws Exception {
    String app = HostSupport.newApp();
    json("saveRequirements", app, "{}", "EDITING");
    build(app, String.join("\n", "tables:",
        "  RTG_CLIENT: {columns: {ID: {type: integer, constraints: [primary key]}, CONTRACT: {type: document}}}",
        "  RTG_ORDER: {columns: {ID: {type: integer, constraints: [primary key]}, CLIENT_ID: {type: integer}}}",
        "  RTG_BILL: {columns: {ID: {type: integer, constraints: [primary key]}, ORDER_ID: {type: integer}}}",
        "  RTG_BROKEN: {columns: {ID: {type: integer, constraints: [primary key]}, CLIENT_ID: {type: integer}, 1ST: {type: date}}}",
        "relationships:",
        "  - {table: RTG_CLIENT, has: many, with: RTG_ORDER, via: CLIENT_ID}",
        "  - {table: RTG_CLIENT, has: many, with: RTG_BROKEN, via: CLIENT_ID}",
        "  - {table: RTG_ORDER, has: one, with: RTG_BILL, via: ORDER_ID}"));
    // The entity with an invalid column gets no record type; the others are built and related.
    assertEquals(List.of("Rtg Bill", "Rtg Client", "Rtg Order"), uuids.keySet().stream().sorted().toList());
    // With users included, Rtg Client shows its created_by and modified_by links, the documents
    // link from CONTRACT, and the reverse of RTG_CLIENT has many RTG_ORDER; no link to the failed
    // RTG_BROKEN remains.
    assertEquals("MANY_TO_ONE createdByUser created_by -> users.SYSTEM_RECORD_TYPE_USER_FIELD_username; "
        + "MANY_TO_ONE documentProperties contract -> documents.SYSTEM_RECORD_TYPE_DOCUMENT_FIELD_id; "
        + "MANY_TO_ONE modifiedByUser modified_by -> users.SYSTEM_RECORD_TYPE_USER_FIELD_username; "
        + "ONE_TO_MANY rtgOrder id -> Rtg Order.client_id; fieldCfgs 0", relationships("Rtg Client", true));
    // RTG_ORDER has one RTG_BILL becomes ONE_TO_ONE on both ends, with each end pointing at the
    // other's column.
    assertEquals("MANY_TO_ONE rtgClient client_id -> Rtg Client.id; ONE_TO_ONE rtgBill id -> Rtg Bill.order_id; fieldCfgs 1",
        relationships("Rtg Order", false));
    assertEquals("ONE_TO_ONE rtgOrder order_id -> Rtg Order.id; fieldCfgs 0", relationships("Rtg Bill", false));
    // The foreign key really exists on the generated table: Rtg Order's client_id references the
    // id of Rtg Client's table.
    assertEquals("client_id->" + table("Rtg Client") + ".id, client_id exists", foreignKeysAndColumn(table("Rtg Order"), "client_id"));
    assertEquals("order_id->" + table("Rtg Order") + ".id, order_id exists", foreignKeysAndColumn(table("Rtg Bill"), "order_id"));

    // Second run: new entities related to the record types of the first run, which gain the
    // reverse relationships (and a new field and column where the relationship starts on them).
    build(app, String.join("\n", "tables:",
        "  RTG_CLIENT: {columns: {ID: {type: integer, constraints: [primary key]}, CONTRACT: {type: document}, AGENT_ID: {type: integer}}}",
        "  RTG_ORDER: {columns: {ID: {type: integer, constraints: [primary key]}, CLIENT_ID: {type: integer}}}",
        "  RTG_BILL: {columns: {ID: {type: integer, constraints: [primary key]}, ORDER_ID: {type: integer}}}",
        "  RTG_AGENT: {columns: {ID: {type: integer, constraints: [primary key]}}}",
        "  RTG_ITEM: {columns: {ID: {type: integer, constraints: [primary key]}, ORDER_ID: {type: integer}}}",
        "relationships:",
        "  - {table: RTG_CLIENT, has: many, with: RTG_ORDER, via: CLIENT_ID}",
        "  - {table: RTG_ORDER, has: one, with: RTG_BILL, via: ORDER_ID}",
        "  - {table: RTG_ORDER, has: many, with: RTG_ITEM, via: ORDER_ID}",
        "  - {table: RTG_AGENT, has: many, with: RTG_CLIENT, via: AGENT_ID}"));
    assertEquals(List.of("Rtg Agent", "Rtg Bill", "Rtg Client", "Rtg Item", "Rtg Order"), uuids.keySet().stream().sorted().toList());
    // Rtg Client now starts a MANY_TO_ONE link to Rtg Agent through a new AGENT_ID field, kept in
    // upper case unlike the first run's fields, and its field cfg count rises from 0 to 1.
    assertEquals("MANY_TO_ONE documentProperties contract -> documents.SYSTEM_RECORD_TYPE_DOCUMENT_FIELD_id; "
        + "MANY_TO_ONE rtgAgent AGENT_ID -> Rtg Agent.id; ONE_TO_MANY rtgOrder id -> Rtg Order.client_id; fieldCfgs 1",
        relationships("Rtg Client", false));
    // Rtg Agent holds the reverse ONE_TO_MANY, and Rtg Order gains a ONE_TO_MANY link to Rtg Item
    // while keeping its links from the first run.
    assertEquals("ONE_TO_MANY rtgClient id -> Rtg Client.AGENT_ID; fieldCfgs 0", relationships("Rtg Agent", false));
    assertEquals("MANY_TO_ONE rtgClient client_id -> Rtg Client.id; ONE_TO_MANY rtgItem id -> Rtg Item.order_id; "
        + "ONE_TO_ONE rtgBill id -> Rtg Bill.order_id; fieldCfgs 1", relationships("Rtg Order", false));
    assertEquals("MANY_TO_ONE rtgOrder order_id -> Rtg Order.id; fieldCfgs 1", relationships("Rtg Item", false));
    // The added AGENT_ID column exists on Rtg Client's table and references Rtg Agent's id.
    assertEquals("AGENT_ID->" + table("Rtg Agent") + ".id, AGENT_ID exists", foreignKeysAndColumn(table("Rtg Client"), "AGENT_ID"));
    assertEquals("order_id->" + table("Rtg Order") + ".id, order_id exists", foreignKeysAndColumn(table("Rtg Item"), "order_id"));
  }
}
