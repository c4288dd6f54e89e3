/*
 * Holds, in two final fields, an entity's name together with one of its attribute records, so a
 * lookup by attribute UUID can also report which entity owns the attribute.
 */
package com.torneno.requirementscapture.datamodel.dto;

import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;

public class EntityAttributeInfo {
    private final String entityName;
    private final ReqCaptureEntityAttributeDto attribute;

    public EntityAttributeInfo(String entityName, ReqCaptureEntityAttributeDto attribute) {
        this.entityName = entityName;
        this.attribute = attribute;
    }

    public String getEntityName() {
        return entityName;
    }

    public ReqCaptureEntityAttributeDto getAttribute() {
        return attribute;
    }
}
