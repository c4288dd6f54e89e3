/*
 * Checks compareEntityLists, which pairs current and updated entities by name and reports each one
 * as Existing, New or Removed, with its removed, unchanged and added field names. describe renders
 * the returned ImmutableDictionary array as one line per entity, sorting each field-name array so
 * the text does not depend on set order.
 */
package com.torneno.requirementscapture.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeType;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ReqCaptureEntityDtoComparisonServiceTest {
  /**
   * Every attribute is TEXT with no key flags and sortOrder 0; only the names matter for the
   * comparison.
   */
  private static ReqCaptureEntityDto entity(String name, String... attributes) {
    return new ReqCaptureEntityDto(name, Arrays.stream(attributes)
        .map(a -> new ReqCaptureEntityAttributeDto(a, ReqCaptureEntityAttributeType.TEXT, false, false, 0))
        .collect(Collectors.toSet()));
  }

  private static String describe(ImmutableDictionary[] diffs) {
    return Arrays.stream(diffs).map(d -> d.getValue("name").getValue() + " " + d.getValue("type").getValue()
        + " -" + sorted(d.getValue("removedFields").getValue()) + " =" + sorted(d.getValue("unchangedFields").getValue())
        + " +" + sorted(d.getValue("addedFields").getValue())).collect(Collectors.joining("; "));
  }

  /**
   * The field names come back as an Object array; the TreeSet sorts them for a stable string.
   */
  private static Set<Object> sorted(Object names) {
    return new TreeSet<>(Arrays.asList((Object[]) names));
  }

  @Test
  void entitiesArePairedByNameAndFieldsSplit() {
    ReqCaptureEntityDtoComparisonService service = new ReqCaptureEntityDtoComparisonService();
    List<ReqCaptureEntityDto> current = List.of(entity("A", "id", "name", "email"), entity("B", "id"));
    List<ReqCaptureEntityDto> updated = List.of(entity("A", "id", "email", "phone"), entity("C", "id"));
    // Entities follow the updated list's order first, then those found only in the current list.
    // For example, A loses name, keeps email and id, and gains phone.
    assertEquals("A Existing -[name] =[email, id] +[phone]; C New -[] =[] +[id]; B Removed -[id] =[] +[]",
        describe(service.compareEntityLists(current, updated)));
    assertEquals("C New -[] =[] +[id]", describe(service.compareEntityLists(List.of(), List.of(entity("C", "id")))));
    assertEquals("B Removed -[id] =[] +[]", describe(service.compareEntityLists(List.of(entity("B", "id")), List.of())));
  }
}
