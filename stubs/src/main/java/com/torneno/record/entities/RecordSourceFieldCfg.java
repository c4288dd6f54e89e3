// Stand-in for the host platform's configuration of one record type field backed by a source column.
package com.torneno.record.entities;

import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;

import java.io.Serializable;

public class RecordSourceFieldCfg implements Serializable {
  private String sourceFieldType;
  private String sourceFieldName;
  private String fieldName;
  private String displayName;
  private boolean isRecordId;
  private boolean isUnique;
  private boolean isCustomField;
  private String uuid;
  private String type;
  private RecordFieldSubtype subType;

  public void setSourceFieldType(String sourceFieldType) {
    this.sourceFieldType = sourceFieldType;
  }

  public String getSourceFieldName() {
    return sourceFieldName;
  }

  public void setSourceFieldName(String sourceFieldName) {
    this.sourceFieldName = sourceFieldName;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public boolean getIsRecordId() {
    return isRecordId;
  }

  public void setIsRecordId(boolean isRecordId) {
    this.isRecordId = isRecordId;
  }

  public boolean getIsUnique() {
    return isUnique;
  }

  public void setIsUnique(boolean isUnique) {
    this.isUnique = isUnique;
  }

  public void setIsCustomField(boolean isCustomField) {
    this.isCustomField = isCustomField;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /** The field's type as a QName string, e.g. {http://www.appian.com/ae/types/2009}Text. */
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setSubType(RecordFieldSubtype subType) {
    this.subType = subType;
  }
}
