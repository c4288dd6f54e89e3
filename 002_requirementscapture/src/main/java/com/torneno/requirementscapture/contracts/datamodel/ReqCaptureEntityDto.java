/*
 * Carries an entity with its set of attributes and its set of design object references. Every
 * constructor ends in the canonical one, which copies both sets into new HashSets, so later
 * changes to the caller's sets do not show here; a null set throws NullPointerException. The from
 * method converts a persisted entity and its children through their own from methods. The
 * attributes accessor returns a further copy.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

@SuppressFBWarnings("EI_EXPOSE_REP")
public record ReqCaptureEntityDto(
    UUID uuid,
    String name,
    Set<ReqCaptureEntityAttributeDto> attributes,
    Set<ReqCaptureEntityDesignObjectRefDto> designObjectRefs) {

  /**
   * Constructor for ReqCaptureEntityDto for when the designObjectRefs are not provided.
   */
  public ReqCaptureEntityDto(
      UUID uuid, String name, Set<ReqCaptureEntityAttributeDto> attributes) {
    // The attributes set is copied here and again by the canonical constructor, and
    // designObjectRefs starts empty.
    this(uuid, name, new HashSet<>(attributes), new HashSet<>());
  }

  public ReqCaptureEntityDto(
         UUID uuid,
         String name,
         Set<ReqCaptureEntityAttributeDto> attributes,
         Set<ReqCaptureEntityDesignObjectRefDto> designObjectRefs) {
    this.uuid = uuid;
    this.name = name;
    this.attributes = new HashSet<>(attributes);
    this.designObjectRefs = new HashSet<>(designObjectRefs);
  }

  public ReqCaptureEntityDto(
      String name,
      Set<ReqCaptureEntityAttributeDto> attributes) {
    this(null, name, attributes);
  }

  /**
   * Renames by copying: the uuid stays the same, and the original's attributes and references are
   * copied, so the two records share no set.
   */
  public ReqCaptureEntityDto(
      String newName,
      ReqCaptureEntityDto originalEntity) {
    this(
        originalEntity.uuid(),
        newName,
        originalEntity.attributes(),
        originalEntity.designObjectRefs());
  }

  public static ReqCaptureEntityDto from(ReqCaptureEntity entity) {
    return new ReqCaptureEntityDto(
        UUID.fromString(entity.getUuid()),
        entity.getName(),
        entity.getAttributes().stream()
            .map(ReqCaptureEntityAttributeDto::from)
            .collect(Collectors.toSet()),
        entity.getDesignObjectRefs().stream()
            .map(ReqCaptureEntityDesignObjectRefDto::from)
            .collect(Collectors.toSet()));
  }

  @Override
  public Set<ReqCaptureEntityAttributeDto> attributes() {
    return new HashSet<>(this.attributes);
  }
}
