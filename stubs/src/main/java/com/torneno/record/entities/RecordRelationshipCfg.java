// Stand-in for the host platform's configuration of a relationship from one record type to another.
package com.torneno.record.entities;

import com.torneno.record.relatedrecords.RelationshipOperator;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.UpdateBehavior;

import java.io.Serializable;

public class RecordRelationshipCfg implements Serializable {
  private String uuid;
  private String relationshipName;
  private RelationshipType relationshipType;
  private String sourceRecordTypeFieldUuid;
  private String targetRecordTypeFieldUuid;
  private String targetRecordTypeUuid;
  private UpdateBehavior updateBehavior;
  private RelationshipOperator relationshipOperator;

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getRelationshipName() {
    return relationshipName;
  }

  public void setRelationshipName(String relationshipName) {
    this.relationshipName = relationshipName;
  }

  public RelationshipType getRelationshipType() {
    return relationshipType;
  }

  public void setRelationshipType(RelationshipType relationshipType) {
    this.relationshipType = relationshipType;
  }

  public String getSourceRecordTypeFieldUuid() {
    return sourceRecordTypeFieldUuid;
  }

  public void setSourceRecordTypeFieldUuid(String sourceRecordTypeFieldUuid) {
    this.sourceRecordTypeFieldUuid = sourceRecordTypeFieldUuid;
  }

  public String getTargetRecordTypeFieldUuid() {
    return targetRecordTypeFieldUuid;
  }

  public void setTargetRecordTypeFieldUuid(String targetRecordTypeFieldUuid) {
    this.targetRecordTypeFieldUuid = targetRecordTypeFieldUuid;
  }

  public String getTargetRecordTypeUuid() {
    return targetRecordTypeUuid;
  }

  public void setTargetRecordTypeUuid(String targetRecordTypeUuid) {
    this.targetRecordTypeUuid = targetRecordTypeUuid;
  }

  public void setUpdateBehavior(UpdateBehavior updateBehavior) {
    this.updateBehavior = updateBehavior;
  }

  public void setRelationshipOperator(RelationshipOperator relationshipOperator) {
    this.relationshipOperator = relationshipOperator;
  }
}
