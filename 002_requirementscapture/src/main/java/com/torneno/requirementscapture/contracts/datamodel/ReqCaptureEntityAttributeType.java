/*
 * Lists the attribute types, each with a byte code and, for text-like types, a default length, and
 * converts them to and from other representations. valueOf(byte) looks up a type by its code and
 * falls back to TEXT with a warning. valueFromQName maps a fixed set of qualified type names and
 * throws on anything else. asCodelessDataModelingFieldType matches by constant name and falls back
 * to TEXT.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import com.torneno.core.expr.portable.cdt.CodelessDataModelingFieldType;

import org.apache.log4j.Logger;

public enum ReqCaptureEntityAttributeType {
  /**
   * Codes 0 to 10 are distinct, and they are what valueOf(byte) matches, so changing one alters
   * how stored codes are read back. Only TEXT, USERNAME, LONG_TEXT and XL_TEXT carry a default
   * length.
   */
  TEXT((byte) 0, 255L),
  INTEGER((byte) 1),
  DECIMAL((byte) 2),
  DATE((byte) 3),
  DATETIME((byte) 4),
  BOOLEAN((byte) 5),
  USERNAME((byte) 6, 255L),
  GROUP((byte) 7),
  LONG_TEXT((byte) 8, 4000L),
  XL_TEXT((byte) 9, 64000L),
  DOCUMENT((byte) 10);

  private static final Logger LOG = Logger.getLogger(ReqCaptureEntityAttributeType.class);

  private final byte code;
  /**
   * Null for types built with the one-argument constructor, so callers of getDefaultLength must
   * handle null.
   */
  private final Long defaultLength;

  ReqCaptureEntityAttributeType(byte code) {
    this(code, null);
  }

  ReqCaptureEntityAttributeType(byte code, Long defaultLength) {
    this.code = code;
    this.defaultLength = defaultLength;
  }

  public byte getCode() {
    return code;
  }
  public Long getDefaultLength() {
    return defaultLength;
  }

  /**
   * Overloads the enum's built-in valueOf(String) and scans all eleven constants in declaration
   * order.
   */
  public static ReqCaptureEntityAttributeType valueOf(byte code) {
    for (ReqCaptureEntityAttributeType type : ReqCaptureEntityAttributeType.values()) {
      if (type.getCode() == code) {
        return type;
      }
    }
    // Unknown codes do not fail: a code of 11, for example, matches no constant, so it is logged
    // and read as TEXT.
    LOG.warn(
        String.format(
            "Invalid byte received when building ReqCaptureEntityAttributeType: %s%n"
                + "The default value of ReqCaptureEntityAttributeType.TEXT will be used",
            code));
    return ReqCaptureEntityAttributeType.TEXT;
  }

  public static ReqCaptureEntityAttributeType valueFromQName(String qName) {
    ReqCaptureEntityAttributeType type;
    // A null qName throws NullPointerException at the switch. LONG_TEXT and XL_TEXT have no case,
    // so no qualified name maps to them.
    switch (qName) {
      case "{http://www.appian.com/ae/types/2009}Text":
        type = ReqCaptureEntityAttributeType.TEXT;
        break;
      case "{http://www.appian.com/ae/types/2009}Group":
        type = ReqCaptureEntityAttributeType.GROUP;
        break;
      case "{http://www.appian.com/ae/types/2009}Integer":
        type = ReqCaptureEntityAttributeType.INTEGER;
        break;
      case "{http://www.appian.com/ae/types/2009}Boolean":
        type = ReqCaptureEntityAttributeType.BOOLEAN;
        break;
      case "{http://www.appian.com/ae/types/2009}Date":
        type = ReqCaptureEntityAttributeType.DATE;
        break;
      case "{http://www.appian.com/ae/types/2009}Datetime":
        type = ReqCaptureEntityAttributeType.DATETIME;
        break;
      case "{http://www.appian.com/ae/types/2009}Decimal":
        type = ReqCaptureEntityAttributeType.DECIMAL;
        break;
      case "{http://www.appian.com/ae/types/2009}User":
        type = ReqCaptureEntityAttributeType.USERNAME;
        break;
      case "{http://www.appian.com/ae/types/2009}CollaborationDocument":
        type = ReqCaptureEntityAttributeType.DOCUMENT;
        break;
      default:
        LOG.warn(
            String.format(
                "Invalid QName received when trying to to build ReqCaptureEntityAttributeType: %s",
                qName));
        // Unlike valueOf(byte), an unmatched name is logged and then rejected rather than
        // defaulted.
        throw new IllegalStateException("Unexpected value: " + qName);
    }
    return type;
  }

  public static CodelessDataModelingFieldType asCodelessDataModelingFieldType(
      ReqCaptureEntityAttributeType type) {
    try {
      // Relies on both enums using the same constant names; a name absent from
      // CodelessDataModelingFieldType makes valueOf throw, and the catch below handles that. A
      // null type throws NullPointerException here, which the catch does not cover.
      return CodelessDataModelingFieldType.valueOf(type.name());
    } catch (IllegalArgumentException e) {
      LOG.warn(
          String.format(
              "Invalid type received when converting from ReqCaptureEntityAttributeType to CodelessDataModelingFieldType: %s%n"
                  + "The default value of CodelessDataModelingFieldType.TEXT will be used",
              type));
      return CodelessDataModelingFieldType.TEXT;
    }
  }
}
