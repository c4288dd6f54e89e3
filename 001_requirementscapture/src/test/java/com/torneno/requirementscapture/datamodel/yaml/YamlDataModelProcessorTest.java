/*
 * Checks YamlDataModelProcessor.reconstructYaml, which writes entity DTOs back to data-model YAML.
 * It does so with a round trip through RecommendedDataModelProcessor, and also checks that a
 * relationship to an attribute outside the model is refused. describe renders each attribute with
 * its type, key flags and the sorted types of its outbound and inbound relationships, so two
 * models compare equal without their UUIDs.
 */
package com.torneno.requirementscapture.datamodel.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeType;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipType;
import com.torneno.requirementscapture.datamodel.RecommendedDataModelProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class YamlDataModelProcessorTest {
  /**
   * The input marks no foreign key, yet the written YAML adds one to PERSON_ID.
   */
  private static final String YAML = """
      tables:
        PERSON:
          columns:
            ID: {type: integer, constraints: [primary key]}
            NAME: {type: long_text}
        PASSPORT:
          columns:
            ID: {type: text, constraints: [primary key]}
            PERSON_ID: {type: integer}
        VISIT:
          columns:
            ID: {type: integer, constraints: [primary key]}
            PERSON_ID: {type: integer}
      relationships:
        - {table: PERSON, has: one, with: PASSPORT, via: PERSON_ID}
        - {table: PERSON, has: many, with: VISIT, via: PERSON_ID}
      """;

  private static Set<String> describe(List<ReqCaptureEntityDto> entities) {
    Set<String> lines = new TreeSet<>();
    for (ReqCaptureEntityDto e : entities) {
      for (ReqCaptureEntityAttributeDto a : e.attributes()) {
        lines.add(e.name() + "." + a.name() + " " + a.type() + " " + a.isPrimaryKey() + " " + a.isUnique()
            + " out" + a.outboundRelationships().stream().map(r -> r.type().toString()).sorted().toList()
            + " in" + a.inboundRelationships().stream().map(r -> r.type().toString()).sorted().toList());
      }
    }
    return lines;
  }

  @Test
  void yamlOfAModelReadsBackAsTheSameModel() {
    List<ReqCaptureEntityDto> model = new RecommendedDataModelProcessor(YAML).convertToReqCaptureEntityDtos();
    String yaml = new YamlDataModelProcessor(new ArrayList<>(model)).reconstructYaml();
    // PASSPORT is written first although PERSON comes first in the input. Types are written in
    // lower case and constraints as a block list.
    assertTrue(yaml.startsWith("tables:\n  PASSPORT:\n    columns:\n      ID:\n        type: text\n        constraints:\n"
        + "        - primary key\n"), yaml);
    assertTrue(yaml.contains("      PERSON_ID:\n        type: integer\n        constraints:\n        - foreign key\n"), yaml);
    // Each relationship is written from the PERSON side with its cardinality ("has: one") and the
    // column it goes through.
    assertTrue(yaml.contains("- table: PERSON\n  has: one\n  with: PASSPORT\n  via: PERSON_ID\n"), yaml);
    // Reading the written YAML back gives the same attributes, keys and relationship types,
    // tracking columns included.
    assertEquals(describe(model), describe(new RecommendedDataModelProcessor(yaml).convertToReqCaptureEntityDtos()));
  }

  @Test
  void relationshipToAnUnknownAttributeIsRefused() {
    UUID source = UUID.randomUUID();
    // The target UUID belongs to no attribute in the model, so reconstructYaml cannot name the
    // target and throws.
    ReqCaptureRelationshipDto rel = new ReqCaptureRelationshipDto(UUID.randomUUID(), source, UUID.randomUUID(),
        ReqCaptureRelationshipType.MANY_TO_ONE);
    ReqCaptureEntityAttributeDto attr = new ReqCaptureEntityAttributeDto(source, "OWNER", ReqCaptureEntityAttributeType.INTEGER,
        false, false, new HashSet<>(Set.of(rel)), null, 0);
    List<ReqCaptureEntityDto> entities = new ArrayList<>(List.of(new ReqCaptureEntityDto(UUID.randomUUID(), "A", Set.of(attr), Set.of())));
    assertThrows(IllegalStateException.class, () -> new YamlDataModelProcessor(entities).reconstructYaml());
  }
}
