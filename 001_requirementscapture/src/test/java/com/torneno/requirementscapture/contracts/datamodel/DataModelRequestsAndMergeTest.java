/*
 * Unit tests without the host. The first checks the message each create-request constructor throws
 * for a missing or inconsistent field. The second builds a capture in memory with three entities
 * and one relationship, then merges an imported set through EntityUpdateHelper. It checks that
 * matched entities, attributes and relationships keep their Java instances while unmatched ones
 * are dropped.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.requirementscapture.contracts.RequirementsCapture;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DataModelRequestsAndMergeTest {
  private static final ReqCaptureEntityAttributeType INTEGER = ReqCaptureEntityAttributeType.INTEGER;

  /**
   * Runs the request and returns the message of the IllegalArgumentException it must throw; no
   * exception, or another type, fails the test.
   */
  private static String refusal(Runnable request) {
    return assertThrows(IllegalArgumentException.class, request::run).getMessage();
  }

  private static Set<ReqCaptureEntityAttributeDto> attrs(ReqCaptureEntityAttributeDto... attributes) {
    return new HashSet<>(List.of(attributes));
  }

  @Test
  void createRequestsRefuseWhatTheModelCannotHold() {
    // Going by the "Primary key must be unique" case below, the third argument marks the primary
    // key and the fourth marks uniqueness; the last is 0 in every call here.
    var pk = new ReqCaptureEntityAttributeDto("id", INTEGER, true, true, 0);
    // The null last argument is the capture id; every other case passes 1L, so only the field
    // under test is wrong.
    assertEquals("Requirements Capture ID is required", refusal(() -> new CreateEntityRequest("A", attrs(pk), null, null)));
    assertEquals("Entity name is required", refusal(() -> new CreateEntityRequest(" ", attrs(pk), null, 1L)));
    assertEquals("Attribute name is required",
        refusal(() -> new CreateEntityRequest("A", attrs(new ReqCaptureEntityAttributeDto(" ", INTEGER, false, false, 0)), null, 1L)));
    assertEquals("Attribute type is required",
        refusal(() -> new CreateEntityRequest("A", attrs(new ReqCaptureEntityAttributeDto("x", null, false, false, 0)), null, 1L)));
    // Two attributes that are both primary and unique are refused for the key count, even though
    // their names differ.
    assertEquals("Duplicate primary keys are not allowed", refusal(() -> new CreateEntityRequest("A",
        attrs(pk, new ReqCaptureEntityAttributeDto("code", ReqCaptureEntityAttributeType.TEXT, true, true, 1)), null, 1L)));
    assertEquals("Primary key must be unique",
        refusal(() -> new CreateEntityRequest("A", attrs(new ReqCaptureEntityAttributeDto("id", INTEGER, true, false, 0)), null, 1L)));
    // Only INTEGER and TEXT are named as allowed key types, so a DATE key brings this refusal.
    assertEquals("Primary key must be of type INTEGER OR TEXT", refusal(() -> new CreateEntityRequest("A",
        attrs(new ReqCaptureEntityAttributeDto("id", ReqCaptureEntityAttributeType.DATE, true, true, 0)), null, 1L)));
    assertEquals(1, new CreateEntityRequest("A", attrs(pk), null, 1L).attributes().size());

    UUID a = UUID.randomUUID();
    UUID b = UUID.randomUUID();
    ReqCaptureRelationshipType type = ReqCaptureRelationshipType.MANY_TO_ONE;
    // Arguments are source attribute id, target attribute id, then type; passing the same id twice
    // is refused as a self-reference.
    assertEquals("Source attribute ID is required", refusal(() -> new CreateRelationshipRequest(null, b, type)));
    assertEquals("Target attribute ID is required", refusal(() -> new CreateRelationshipRequest(a, null, type)));
    assertEquals("Type is required", refusal(() -> new CreateRelationshipRequest(a, b, null)));
    assertEquals("Self-referential relationships on the same attribute are not allowed",
        refusal(() -> new CreateRelationshipRequest(a, a, type)));
  }

  /**
   * Both the primary-key and unique flags follow pk, and the order number is fixed at 0.
   */
  private static ReqCaptureEntityAttribute attribute(UUID uuid, String name, boolean pk) {
    return new ReqCaptureEntityAttribute(new ReqCaptureEntityAttributeDto(uuid, name, INTEGER, pk, pk, 0));
  }

  /**
   * Links both ways: the entity points at the capture and is added to rc.getEntities(), the
   * collection the merge reads and changes.
   */
  private static ReqCaptureEntity entity(RequirementsCapture rc, UUID uuid, String name, ReqCaptureEntityAttribute... attributes) {
    ReqCaptureEntity entity = new ReqCaptureEntity();
    entity.setUuid(uuid.toString());
    entity.setName(name);
    entity.setRequirementsCapture(rc);
    entity.setAttributes(new HashSet<>(List.of(attributes)));
    rc.getEntities().add(entity);
    return entity;
  }

  @Test
  void mergeKeepsMatchedInstancesDropsTheRestAndMatchesRelationshipsByUuidThenEnds() {
    UUID customerUuid = UUID.randomUUID();
    UUID orderUuid = UUID.randomUUID();
    UUID idUuid = UUID.randomUUID();
    UUID fkUuid = UUID.randomUUID();
    RequirementsCapture rc = new RequirementsCapture();
    ReqCaptureEntityAttribute id = attribute(idUuid, "id", true);
    ReqCaptureEntityAttribute fk = attribute(fkUuid, "customerId", false);
    ReqCaptureEntity customer = entity(rc, customerUuid, "Customer", id, attribute(UUID.randomUUID(), "old", false));
    entity(rc, orderUuid, "Order", fk);
    entity(rc, UUID.randomUUID(), "Gone");
    // The existing relationship gets no uuid, so it can only be matched by its ends; the imported
    // one has the same ends but a new uuid and type, and must update it in place.
    ReqCaptureRelationship rel = new ReqCaptureRelationship();
    rel.setSourceAttribute(fk);
    rel.setTargetAttribute(id);
    rel.setType(ReqCaptureRelationshipType.MANY_TO_ONE);
    fk.getOutboundRelationships().add(rel);

    UUID importedRelUuid = UUID.randomUUID();
    var importedRel = new ReqCaptureRelationshipDto(importedRelUuid, fkUuid, idUuid, ReqCaptureRelationshipType.ONE_TO_ONE);
    // In the imported set, Customer keeps its uuid but is renamed Client, its id becomes key,
    // email is added and "old" is left out. Order carries the ONE_TO_ONE relationship on its fk,
    // New is added, and Gone is absent.
    Set<ReqCaptureEntityDto> imported = Set.of(
        new ReqCaptureEntityDto(customerUuid, "Client", Set.of(new ReqCaptureEntityAttributeDto(idUuid, "key", INTEGER, true, true, 0),
            new ReqCaptureEntityAttributeDto(UUID.randomUUID(), "email", INTEGER, false, false, 1)), Set.of()),
        new ReqCaptureEntityDto(orderUuid, "Order", Set.of(new ReqCaptureEntityAttributeDto(fkUuid, "customerId", INTEGER, false, true,
            Set.of(importedRel), null, 0)), Set.of()),
        new ReqCaptureEntityDto(UUID.randomUUID(), "New", Set.of(), Set.of()));
    EntityUpdateHelper.updateEntitiesAndRelationships(rc, new HashSet<>(imported), false);

    // Gone is dropped and New added; Customer survives only under its imported name.
    assertEquals(Set.of("Client", "Order", "New"), rc.getEntities().stream().map(ReqCaptureEntity::getName).collect(Collectors.toSet()));
    // assertSame shows the existing entity object was updated rather than replaced; the same holds
    // for the id attribute below.
    assertSame(customer, rc.getEntities().stream().filter(e -> e.getName().equals("Client")).findFirst().orElseThrow());
    assertEquals(Set.of("key", "email"), customer.getAttributes().stream().map(ReqCaptureEntityAttribute::getName).collect(Collectors.toSet()));
    assertSame(id, customer.getAttributes().stream().filter(a -> a.getName().equals("key")).findFirst().orElseThrow());
    // The fk still holds one relationship, the original object, now carrying the imported uuid and
    // type.
    assertSame(rel, fk.getOutboundRelationships().iterator().next());
    assertEquals(1, fk.getOutboundRelationships().size());
    assertEquals(importedRelUuid.toString(), rel.getUuid());
    assertEquals(ReqCaptureRelationshipType.ONE_TO_ONE, rel.getType());
  }
}
