/*
 * Carries one entity attribute between the persisted ReqCaptureEntityAttribute and callers. The
 * from method copies an attribute's identifier, name, type, key flags, sort order and both
 * relationship sets, and converts each relationship through ReqCaptureRelationshipDto.from. The
 * two shorter constructors pass null relationship sets to the canonical one, which turns null into
 * an empty set, so the set fields are never null. Accessors return copies of the sets, while
 * withOrRelationship and withIrRelationship add to the stored sets in place.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

@SuppressFBWarnings("EI_EXPOSE_REP2")
public record ReqCaptureEntityAttributeDto(
    UUID uuid,
    String name,
    ReqCaptureEntityAttributeType type,
    boolean isPrimaryKey,
    boolean isUnique,
    Set<ReqCaptureRelationshipDto> outboundRelationships,
    Set<ReqCaptureRelationshipDto> inboundRelationships,
    int sortOrder) {

  public ReqCaptureEntityAttributeDto(
      UUID uuid,
      String name,
      ReqCaptureEntityAttributeType type,
      boolean isPrimaryKey,
      boolean isUnique,
      Set<ReqCaptureRelationshipDto> outboundRelationships,
      Set<ReqCaptureRelationshipDto> inboundRelationships,
      int sortOrder) {
    this.uuid = uuid;
    this.name = name;
    this.type = type;
    this.isPrimaryKey = isPrimaryKey;
    this.isUnique = isUnique;
    // A non-null set is stored as passed rather than copied, so the caller's set and this record
    // share any later additions made through the with methods.
    this.outboundRelationships = Objects.requireNonNullElse(outboundRelationships, new HashSet<>());
    this.inboundRelationships = Objects.requireNonNullElse(inboundRelationships, new HashSet<>());
    this.sortOrder = sortOrder;
  }

  public ReqCaptureEntityAttributeDto(
      String name,
      ReqCaptureEntityAttributeType type,
      boolean isPrimaryKey,
      boolean isUnique,
      int sortOrder) {
    // Here uuid stays null and both relationship sets start empty.
    this(null, name, type, isPrimaryKey, isUnique, null, null, sortOrder);
  }

  public ReqCaptureEntityAttributeDto(
      UUID uuid,
      String name,
      ReqCaptureEntityAttributeType type,
      boolean isPrimaryKey,
      boolean isUnique,
      int sortOrder) {
    this(uuid, name, type, isPrimaryKey, isUnique, null, null, sortOrder);
  }

  public static ReqCaptureEntityAttributeDto from(ReqCaptureEntityAttribute attribute) {
    // UUID.fromString throws if the stored uuid is null or not in UUID form.
    return new ReqCaptureEntityAttributeDto(
        UUID.fromString(attribute.getUuid()),
        attribute.getName(),
        attribute.getType(),
        attribute.isPrimaryKey(),
        attribute.isUnique(),
        ReqCaptureRelationshipDto.from(attribute.getOutboundRelationships()),
        ReqCaptureRelationshipDto.from(attribute.getInboundRelationships()),
        attribute.getSortOrder());
  }

  @Override
  public Set<ReqCaptureRelationshipDto> outboundRelationships() {
    // Returns a fresh copy, so changes to the returned set do not reach this record; additions go
    // through withOrRelationship.
    return new HashSet<>(this.outboundRelationships);
  }

  @Override
  public Set<ReqCaptureRelationshipDto> inboundRelationships() {
    return new HashSet<>(this.inboundRelationships);
  }

  public void withOrRelationship(ReqCaptureRelationshipDto orRelationship) {
    // Adds to the stored set itself; a relationship equal to one already held leaves the set
    // unchanged, since records compare by component values.
    this.outboundRelationships.add(orRelationship);
  }

  public void withIrRelationship(ReqCaptureRelationshipDto irRelationship) {
    this.inboundRelationships.add(irRelationship);
  }
}
