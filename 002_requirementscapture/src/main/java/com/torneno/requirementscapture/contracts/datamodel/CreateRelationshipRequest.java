/*
 * Record for a relationship between two attributes. The compact constructor requires both
 * attribute UUIDs and a type. It rejects a source equal to its target, so a relationship always
 * links two distinct attributes.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import java.util.UUID;

public record CreateRelationshipRequest(
        UUID sourceAttributeUuid,
        UUID targetAttributeUuid,
        ReqCaptureRelationshipType type
) {
    public CreateRelationshipRequest {
        if (sourceAttributeUuid == null) {
            throw new IllegalArgumentException("Source attribute ID is required");
        }
        if (targetAttributeUuid == null) {
            throw new IllegalArgumentException("Target attribute ID is required");
        }
        if (type == null) {
            throw new IllegalArgumentException("Type is required");
        }
        if (sourceAttributeUuid.equals(targetAttributeUuid)) {
            throw new IllegalArgumentException("Self-referential relationships on the same attribute are not allowed");
        }
    }
}
