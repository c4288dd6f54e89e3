/*
 * Immutable pair of a design object uuid and its qualified name, built from a
 * UxPlanScreenDesignObjRef by from. equals and hashCode use both components through null-safe
 * Objects calls, so two refs match only when uuid and name are both equal, including when both are
 * null.
 */
package com.torneno.requirementscapture.contracts.uxdesign;

import java.util.Objects;

public record DesignObjectRefDto(String designObjectUuid, String designObjetQName) {

    /**
     * A null designObjectRef throws NullPointerException.
     */
    public static DesignObjectRefDto from(UxPlanScreenDesignObjRef designObjectRef) {
        return new DesignObjectRefDto(
                designObjectRef.getDesignObjectUuid(),
                designObjectRef.getDesignObjectQName()
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof DesignObjectRefDto that) {
            return Objects.equals(designObjectUuid, that.designObjectUuid)
                                        && Objects.equals(designObjetQName, that.designObjetQName);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(designObjectUuid, designObjetQName);
    }

    @Override
    public String toString() {
        return "DesignObjectRefDto{" +
                "designObjectUuid='" + designObjectUuid + '\'' +
                ", designObjectQname='" + designObjetQName + '\'' +
                '}';
    }
}
