// Stand-in for the host platform's source configuration of a record type: where its data lives and its fields.
package com.torneno.record.entities;

import com.torneno.record.sources.RecordSourceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecordSourceCfg implements Serializable {
  private RecordSourceType sourceType;
  /** For a table: "table@datasource". */
  private String sourceUuid;
  private String friendlyName;
  private String uuid;
  private List<RecordSourceFieldCfg> sourceAndCustomFields = new ArrayList<>();

  public RecordSourceType getSourceType() {
    return sourceType;
  }

  public void setSourceType(RecordSourceType sourceType) {
    this.sourceType = sourceType;
  }

  public String getSourceUuid() {
    return sourceUuid;
  }

  public void setSourceUuid(String sourceUuid) {
    this.sourceUuid = sourceUuid;
  }

  public void setFriendlyName(String friendlyName) {
    this.friendlyName = friendlyName;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /** The stored list itself, so fields can be added to it. */
  public List<RecordSourceFieldCfg> getSourceAndCustomFields() {
    return sourceAndCustomFields;
  }

  public void setSourceAndCustomFields(List<RecordSourceFieldCfg> sourceAndCustomFields) {
    this.sourceAndCustomFields = sourceAndCustomFields == null ? new ArrayList<>() : new ArrayList<>(sourceAndCustomFields);
  }
}
