// Stand-in for the host platform's read-only view of a record type field backed by a source column.
package com.torneno.record.sources;

import com.torneno.record.entities.RecordSourceFieldCfg;

public final class ReadOnlyRecordSourceField {
  private final RecordSourceFieldCfg field;

  public ReadOnlyRecordSourceField(RecordSourceFieldCfg field) {
    this.field = field;
  }

  public String getUuid() {
    return field.getUuid();
  }

  public String getFieldName() {
    return field.getFieldName();
  }

  public boolean getIsRecordId() {
    return field.getIsRecordId();
  }
}
