// Stand-in for the host platform's kinds of record type source.
package com.torneno.record.sources;

public enum RecordSourceType {
  RDBMS_TABLE
}
