/*
 * Holds a design object reference as two strings, built by from out of a persisted
 * ReqCaptureEntityDesignObjectRef. equals and hashCode compare both fields with the null-safe
 * Objects methods, so references with equal values collapse into one entry in the sets that
 * ReqCaptureEntityDto keeps.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

@SuppressFBWarnings("EI_EXPOSE_REP2")
public record ReqCaptureEntityDesignObjectRefDto(
    String designObjectUuid, String designObjectTypeQname) {
  public static ReqCaptureEntityDesignObjectRefDto from(
      ReqCaptureEntityDesignObjectRef designObjectRef) {
    return new ReqCaptureEntityDesignObjectRefDto(
        designObjectRef.getDesignObjectUuid(), designObjectRef.getDesignObjectTypeQname());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The pattern binds that only when o is this record type; null and any other type return
    // false.
    if (!(o instanceof ReqCaptureEntityDesignObjectRefDto that)) return false;
    return Objects.equals(designObjectUuid, that.designObjectUuid)
        && Objects.equals(designObjectTypeQname, that.designObjectTypeQname);
  }

  @Override
  public int hashCode() {
    return Objects.hash(designObjectUuid, designObjectTypeQname);
  }

  @Override
  public String toString() {
    return "ReqCaptureEntityAttributeDto{"
        + "designObjectUuid='"
        + designObjectUuid
        + '\''
        + ", designObjectTypeQname='"
        + designObjectTypeQname
        + '\''
        + '}';
  }
}
