/*
 * Lists the relationship kinds, each with a byte code and a cardinality word. valueOf(byte) scans
 * for the code and throws IllegalArgumentException for an unknown one, unlike the attribute type
 * lookup, which falls back to a default.
 */
package com.torneno.requirementscapture.contracts.datamodel;

public enum ReqCaptureRelationshipType {
  /**
   * ONE_TO_MANY and MANY_TO_ONE both return many from getType, so that string alone cannot tell
   * them apart.
   */
  ONE_TO_MANY((byte) 0, "many"),
  MANY_TO_ONE((byte) 1, "many"),
  ONE_TO_ONE((byte) 2, "one");

  private final byte code;
  private final String type;

  ReqCaptureRelationshipType(byte code, String type) {
    this.code = code;
    this.type = type;
  }

  public byte getCode() {
    return code;
  }

  public String getType() {
    return type;
  }

  public static ReqCaptureRelationshipType valueOf(byte code) {
    for (ReqCaptureRelationshipType type : ReqCaptureRelationshipType.values()) {
      if (type.getCode() == code) {
        return type;
      }
    }
    throw new IllegalArgumentException("unknown category code [" + code + "]");
  }
}
