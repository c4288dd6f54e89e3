/*
 * Carries a relationship as its own uuid, the uuids of its source and target attributes, and its
 * type. The single-item from parses the three uuid strings, reading both attributes from the
 * relationship. The set overload maps every element through the single-item from into a new set.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public record ReqCaptureRelationshipDto(
    UUID uuid,
    UUID sourceAttributeUuid,
    UUID targetAttributeUuid,
    ReqCaptureRelationshipType type) {

  public static ReqCaptureRelationshipDto from(ReqCaptureRelationship relationship) {
    // Throws if either attribute is null or if any uuid string is not in UUID form.
    return new ReqCaptureRelationshipDto(
        UUID.fromString(relationship.getUuid()),
        UUID.fromString(relationship.getSourceAttribute().getUuid()),
        UUID.fromString(relationship.getTargetAttribute().getUuid()),
        relationship.getType());
  }

  public static Set<ReqCaptureRelationshipDto> from(Set<ReqCaptureRelationship> relationships) {
    return relationships.stream()
        .map(ReqCaptureRelationshipDto::from)
        .collect(Collectors.toSet());
  }
}
