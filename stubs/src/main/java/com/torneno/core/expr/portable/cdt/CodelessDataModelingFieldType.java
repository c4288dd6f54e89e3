// Stand-in for the host platform's field types of a generated table, each with its SQL column type.
package com.torneno.core.expr.portable.cdt;

public enum CodelessDataModelingFieldType {
  TEXT("VARCHAR"),
  INTEGER("INTEGER"),
  DECIMAL("DOUBLE PRECISION"),
  DATE("DATE"),
  DATETIME("TIMESTAMP"),
  BOOLEAN("BOOLEAN"),
  USERNAME("VARCHAR"),
  GROUP("INTEGER"),
  LONG_TEXT("VARCHAR"),
  XL_TEXT("CHARACTER LARGE OBJECT"),
  DOCUMENT("INTEGER");

  private final String value;

  CodelessDataModelingFieldType(String value) {
    this.value = value;
  }

  /** The SQL column type, without a length. */
  public String value() {
    return value;
  }
}
