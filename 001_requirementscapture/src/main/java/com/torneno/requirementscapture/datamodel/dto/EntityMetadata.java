/*
 * Groups facts about one entity's attributes: a name-to-UUID map, the primary attribute's UUID,
 * the names of unique non-key attributes and all attribute names. Every field is public, and the
 * map and UUID can be reassigned.
 */
package com.torneno.requirementscapture.datamodel.dto;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class EntityMetadata {
    public Map<String, UUID> attributeNameToUuidMap;
    public UUID primaryAttributeUuid;
    public final Set<String> nonPkUniqueAttributes;
    public final Set<String> attributeNames;

    public EntityMetadata(Map<String, UUID> attributeNameToUuidMap, UUID primaryAttributeUuid, Set<String> nonPkUniqueAttributes, Set<String> attributeNames) {
        this.attributeNameToUuidMap = attributeNameToUuidMap;
        this.primaryAttributeUuid = primaryAttributeUuid;
        this.nonPkUniqueAttributes = nonPkUniqueAttributes;
        this.attributeNames = attributeNames;
    }
}
