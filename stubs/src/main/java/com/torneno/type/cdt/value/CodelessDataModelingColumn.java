// Stand-in for the host platform's column of a table to generate for a record type.
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.cdt.CodelessDataModelingFieldType;

public class CodelessDataModelingColumn {
  private String uuid;
  private CodelessDataModelingFieldType fieldType;
  private String recordFieldName;
  private String columnName;
  private boolean isUnique;
  private boolean isExisting;
  private Long length;

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public CodelessDataModelingFieldType getFieldType() {
    return fieldType;
  }

  public void setFieldType(CodelessDataModelingFieldType fieldType) {
    this.fieldType = fieldType;
  }

  public String getRecordFieldName() {
    return recordFieldName;
  }

  public void setRecordFieldName(String recordFieldName) {
    this.recordFieldName = recordFieldName;
  }

  public String getColumnName() {
    return columnName;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  public boolean isIsUnique() {
    return isUnique;
  }

  public void setIsUnique(boolean isUnique) {
    this.isUnique = isUnique;
  }

  public void setIsExisting(boolean isExisting) {
    this.isExisting = isExisting;
  }

  /** The text length, or null for types without one. */
  public Long getLength() {
    return length;
  }

  public void setLength(Long length) {
    this.length = length;
  }
}
