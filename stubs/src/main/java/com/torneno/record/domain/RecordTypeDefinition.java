// Stand-in for the host platform's record type: name, source, relationships and list fields.
package com.torneno.record.domain;

import com.torneno.record.entities.RecordRelationshipCfg;
import com.torneno.record.entities.RecordSourceCfg;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class RecordTypeDefinition implements Serializable {
  private Long id;
  private String uuid;
  private String name;
  private String pluralName;
  private String description;
  private QName sourceType;
  private RecordSourceCfg sourceConfiguration;
  private long enabledFeatures;
  private String titleExpr;
  private RecordLayoutConfig layoutType;
  private List<RecordRelationshipCfg> recordRelationshipCfgs = new ArrayList<>();
  private List<FieldCfg> fieldCfgs = new ArrayList<>();

  public Long getId() {
    return id;
  }

  /** Set by the record type service when the record type is created. */
  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  /** Set by the record type service when the record type is created. */
  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPluralName() {
    return pluralName;
  }

  public void setPluralName(String pluralName) {
    this.pluralName = pluralName;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setSourceType(QName sourceType) {
    this.sourceType = sourceType;
  }

  public RecordSourceCfg getSourceConfiguration() {
    return sourceConfiguration;
  }

  public void setSourceConfiguration(RecordSourceCfg sourceConfiguration) {
    this.sourceConfiguration = sourceConfiguration;
  }

  public void setEnabledFeatures(long enabledFeatures) {
    this.enabledFeatures = enabledFeatures;
  }

  public void setTitleExpr(String titleExpr) {
    this.titleExpr = titleExpr;
  }

  public void setLayoutType(RecordLayoutConfig layoutType) {
    this.layoutType = layoutType;
  }

  /** The fields of the source configuration, read-only. */
  public List<ReadOnlyRecordSourceField> getRecordFields() {
    if (sourceConfiguration == null) {
      return List.of();
    }
    return sourceConfiguration.getSourceAndCustomFields().stream().map(ReadOnlyRecordSourceField::new).toList();
  }

  /** The stored list itself, so configs can be added to it. */
  public List<RecordRelationshipCfg> getRecordRelationshipCfgs() {
    return recordRelationshipCfgs;
  }

  public void setRecordRelationshipCfgs(List<RecordRelationshipCfg> recordRelationshipCfgs) {
    this.recordRelationshipCfgs = recordRelationshipCfgs == null ? new ArrayList<>() : new ArrayList<>(recordRelationshipCfgs);
  }

  /** The stored list itself, so field configs can be added to it. */
  public List<FieldCfg> getFieldCfgs() {
    return fieldCfgs;
  }
}
