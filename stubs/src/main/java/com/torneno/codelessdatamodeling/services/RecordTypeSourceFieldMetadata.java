// Stand-in for the host platform's description of a stored record type field, i.e. of a column its table already has.
package com.torneno.codelessdatamodeling.services;

public class RecordTypeSourceFieldMetadata {
  private final String uuid;
  private final String sourceFieldName;
  private final boolean isRecordId;
  private final boolean isUnique;

  public RecordTypeSourceFieldMetadata(String uuid, String sourceFieldName, boolean isRecordId, boolean isUnique) {
    this.uuid = uuid;
    this.sourceFieldName = sourceFieldName;
    this.isRecordId = isRecordId;
    this.isUnique = isUnique;
  }

  public String getUuid() {
    return uuid;
  }

  public String getSourceFieldName() {
    return sourceFieldName;
  }
}
