// Stand-in for the host platform's relationship of a table to generate, as the table script reads it.
package com.torneno.type.cdt.value;

public class DesignerDtoRecordRelationshipCfg {
  private String uuid;
  private String name;
  private String sourceRecordTypeFieldUuid;
  private String targetRecordTypeUuid;
  private String targetRecordTypeFieldUuid;
  private String relationshipType;

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getSourceRecordTypeFieldUuid() {
    return sourceRecordTypeFieldUuid;
  }

  public void setSourceRecordTypeFieldUuid(String sourceRecordTypeFieldUuid) {
    this.sourceRecordTypeFieldUuid = sourceRecordTypeFieldUuid;
  }

  public String getTargetRecordTypeUuid() {
    return targetRecordTypeUuid;
  }

  public void setTargetRecordTypeUuid(String targetRecordTypeUuid) {
    this.targetRecordTypeUuid = targetRecordTypeUuid;
  }

  public String getTargetRecordTypeFieldUuid() {
    return targetRecordTypeFieldUuid;
  }

  public void setTargetRecordTypeFieldUuid(String targetRecordTypeFieldUuid) {
    this.targetRecordTypeFieldUuid = targetRecordTypeFieldUuid;
  }

  /** A RelationshipType name, e.g. MANY_TO_ONE. */
  public String getRelationshipType() {
    return relationshipType;
  }

  public void setRelationshipType(String relationshipType) {
    this.relationshipType = relationshipType;
  }
}
