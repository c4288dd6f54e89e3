/*
 * Exercises RecommendedDataModelProcessor, which reads data-model YAML of tables, columns and
 * relationships into entity DTOs. It checks types, keys, relationships, the added tracking
 * columns, reuse of known UUIDs, and inputs that are refused or lack a section. describe flattens
 * a model into sorted text lines keyed by names, so assertions need no UUIDs and do not depend on
 * set order.
 */
package com.torneno.requirementscapture.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RecommendedDataModelProcessorTest {
  /**
   * The shared YAML covers mixed-case "Primary Key", an unknown type "weird", a lower-case
   * created_by that clashes with a tracking column, an upper-case "MANY", and a PERSON_ID marked
   * as a foreign key in PASSPORT but not in VISIT.
   */
  private static final String YAML = """
      tables:
        PERSON:
          columns:
            ID: {type: integer, constraints: [Primary Key]}
            BIRTH: {type: date}
            NOTE: {type: weird}
            created_by: {type: text}
        PASSPORT:
          columns:
            ID: {type: text, constraints: [primary key]}
            PERSON_ID: {type: integer, constraints: [foreign key]}
        VISIT:
          columns:
            ID: {type: integer, constraints: [primary key]}
            PERSON_ID: {type: integer}
      relationships:
        - {table: PERSON, has: one, with: PASSPORT, via: PERSON_ID}
        - {table: PERSON, has: MANY, with: VISIT, via: PERSON_ID}
      """;

  /** One line per attribute (type, keys) and per outbound relationship, by entity and attribute name. */
  private static Set<String> describe(List<ReqCaptureEntityDto> entities) {
    // The uuid-to-name map is filled for all entities first, so relationships that point into
    // entities listed later can be named.
    Map<UUID, String> names = new HashMap<>();
    entities.forEach(e -> e.attributes().forEach(a -> names.put(a.uuid(), e.name() + "." + a.name())));
    Set<String> lines = new TreeSet<>();
    for (ReqCaptureEntityDto e : entities) {
      for (ReqCaptureEntityAttributeDto a : e.attributes()) {
        lines.add(e.name() + "." + a.name() + " " + a.type() + (a.isPrimaryKey() ? " pk" : "") + (a.isUnique() ? " unique" : ""));
        // Each relationship line names its source and target as ENTITY.ATTRIBUTE; a uuid not found
        // in the model would appear as null.
        a.outboundRelationships().forEach(r -> lines.add(names.get(r.sourceAttributeUuid()) + " -> "
            + names.get(r.targetAttributeUuid()) + " " + r.type()));
      }
    }
    return lines;
  }

  private static ReqCaptureEntityDto entity(List<ReqCaptureEntityDto> entities, String name) {
    return entities.stream().filter(e -> e.name().equals(name)).findFirst().orElseThrow();
  }

  @Test
  void typesKeysRelationshipsAndTrackingColumns() {
    List<ReqCaptureEntityDto> entities = new RecommendedDataModelProcessor(YAML).convertToReqCaptureEntityDtos();
    Set<String> lines = describe(entities);
    assertTrue(lines.containsAll(Set.of(
        "PERSON.ID INTEGER pk unique", "PERSON.BIRTH DATE", "PERSON.NOTE TEXT", "PASSPORT.ID TEXT pk unique",
        "PASSPORT.PERSON_ID INTEGER unique", "VISIT.PERSON_ID INTEGER",
        "PASSPORT.PERSON_ID -> PERSON.ID ONE_TO_ONE", "VISIT.PERSON_ID -> PERSON.ID MANY_TO_ONE")), lines.toString());
    // VISIT has exactly one outbound relationship, so the MANY entry produces a single link.
    assertEquals(1, lines.stream().filter(l -> l.contains("->")).filter(l -> l.startsWith("VISIT")).count());

    ReqCaptureEntityDto person = entity(entities, "PERSON");
    // The three declared columns take sortOrder 0 to 2. The lower-case created_by is not kept as a
    // separate column, as the next check shows: sortOrder 3 and up holds exactly the five tracking
    // columns.
    assertEquals(Set.of("ID", "BIRTH", "NOTE"), person.attributes().stream().filter(a -> a.sortOrder() < 3)
        .map(ReqCaptureEntityAttributeDto::name).collect(Collectors.toSet()));
    assertEquals(List.of("CREATED_BY", "CREATED_ON", "MODIFIED_BY", "MODIFIED_ON", "IS_ACTIVE"), person.attributes().stream()
        .filter(a -> a.sortOrder() >= 3).sorted(Comparator.comparingInt(ReqCaptureEntityAttributeDto::sortOrder))
        .map(ReqCaptureEntityAttributeDto::name).toList());
    // CREATED_BY ends up as USERNAME, not the TEXT that the YAML gave created_by.
    assertTrue(lines.containsAll(Set.of("PERSON.CREATED_BY USERNAME", "PERSON.CREATED_ON DATETIME", "PERSON.IS_ACTIVE BOOLEAN")));
  }

  @Test
  void knownUuidsAreReusedAndNewOnesWrittenBack() {
    String personUuid = UUID.randomUUID().toString();
    String idUuid = UUID.randomUUID().toString();
    // The maps are keyed by entity name and by entity name joined directly to attribute name
    // ("PERSON" + "ID" gives "PERSONID"). They are mutable because the processor writes new UUIDs
    // into them.
    Map<String, String> entityUuids = new HashMap<>(Map.of("PERSON", personUuid));
    Map<String, String> attributeUuids = new HashMap<>(Map.of("PERSONID", idUuid));
    List<ReqCaptureEntityDto> entities = new RecommendedDataModelProcessor(YAML).convertToReqCaptureEntityDtos(entityUuids, attributeUuids);
    ReqCaptureEntityDto person = entity(entities, "PERSON");
    assertEquals(personUuid, person.uuid().toString());
    assertEquals(idUuid, person.attributes().stream().filter(a -> a.name().equals("ID")).findFirst().orElseThrow().uuid().toString());
    // UUIDs created for entities and attributes not in the maps are written back, including
    // tracking columns such as VISIT's IS_ACTIVE.
    assertEquals(entity(entities, "VISIT").uuid().toString(), entityUuids.get("VISIT"));
    assertTrue(attributeUuids.containsKey("VISITPERSON_ID") && attributeUuids.containsKey("VISITIS_ACTIVE"));
  }

  @Test
  void refusalsAndAbsentSections() {
    // Unparsable YAML is refused with an IllegalStateException carrying this message.
    assertEquals("Invalid data model YAML",
        assertThrows(IllegalStateException.class, () -> new RecommendedDataModelProcessor("tables: [x").convertToReqCaptureEntityDtos()).getMessage());
    // An unknown "has" value does not stop the conversion, and the entity count stays the same.
    assertEquals(new RecommendedDataModelProcessor(YAML).convertToReqCaptureEntityDtos().size(), new RecommendedDataModelProcessor(
        YAML.replace("has: one", "has: some")).convertToReqCaptureEntityDtos().size());
    // A tables section with no relationships section still gives one entity.
    assertEquals(1, new RecommendedDataModelProcessor("tables:\n  A:\n    columns:\n      ID: {type: integer}\n")
        .convertToReqCaptureEntityDtos().size());
    // Without a tables section there are no entities.
    assertEquals(0, new RecommendedDataModelProcessor("relationships: []\n").convertToReqCaptureEntityDtos().size());
  }
}
