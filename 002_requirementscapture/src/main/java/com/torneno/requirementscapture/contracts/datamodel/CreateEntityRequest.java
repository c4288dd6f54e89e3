/*
 * Validates and normalises the input for creating a data-model entity at construction time, so an
 * instance that exists already meets the rules. The compact constructor rejects a missing capture
 * ID or a blank name. It replaces null collections with empty sets and copies non-null ones into
 * new HashSets. Attributes are checked one by one: none may be null, each needs a name and a type,
 * and at most one may be a primary key, which must be unique and of type INTEGER or TEXT.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@SuppressFBWarnings("EI_EXPOSE_REP")
public record CreateEntityRequest(
        String name,
        Set<ReqCaptureEntityAttributeDto> attributes,
        Set<ReqCaptureEntityDesignObjectRefDto> designObjectRefs,
        Long requirementsCaptureId
) {
    public CreateEntityRequest {
        if (requirementsCaptureId == null) {
            throw new IllegalArgumentException("Requirements Capture ID is required");
        }
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Entity name is required");
        }

        if (attributes == null) {
            attributes = new HashSet<>();
        } else {
            // Validation runs before the copy. A null element therefore fails here with
            // IllegalArgumentException, and is not carried into the new HashSet.
            validateAttributes(attributes);
            attributes = new HashSet<>(attributes);
        }

        if (designObjectRefs == null) {
            designObjectRefs = new HashSet<>();
        } else {
            // Design object references are copied but not validated, so null elements inside the
            // set are kept.
            designObjectRefs = new HashSet<>(designObjectRefs);
        }
    }

    private static void validateAttributes(Set<ReqCaptureEntityAttributeDto> attributes) {
        // Zero primary keys passes. With two attributes flagged as primary key, the second one
        // visited throws "Duplicate primary keys", whichever order the set yields.
        boolean primaryKeyExists = false;

        for (ReqCaptureEntityAttributeDto attr : attributes) {
            validateNonNullFields(attr);
            if (attr.isPrimaryKey()) {
                validatePrimaryKey(attr, primaryKeyExists);
                primaryKeyExists = true;
            }
        }
    }

    private static void validateNonNullFields(ReqCaptureEntityAttributeDto attr) {
        if (attr == null) {
            throw new IllegalArgumentException("Attribute cannot be null");
        }

        if (attr.name() == null || attr.name().isBlank()) {
            throw new IllegalArgumentException("Attribute name is required");
        }

        if (attr.type() == null) {
            throw new IllegalArgumentException("Attribute type is required");
        }
    }

    private static void validatePrimaryKey(ReqCaptureEntityAttributeDto attr, boolean primaryKeyExists) {
        if (primaryKeyExists) {
            throw new IllegalArgumentException("Duplicate primary keys are not allowed");
        }
        if (!attr.isUnique()) {
            throw new IllegalArgumentException("Primary key must be unique");
        }
        if (attr.type() != ReqCaptureEntityAttributeType.INTEGER && attr.type() != ReqCaptureEntityAttributeType.TEXT) {
            throw new IllegalArgumentException("Primary key must be of type INTEGER OR TEXT");
        }
    }

    @Override
    public Set<ReqCaptureEntityAttributeDto> attributes() {
        // Callers get a read-only view of attributes. designObjectRefs keeps the generated
        // accessor and returns the internal mutable set.
        return Collections.unmodifiableSet(attributes);
    }
}
