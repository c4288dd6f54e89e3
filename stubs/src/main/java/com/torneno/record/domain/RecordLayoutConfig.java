// Stand-in for the host platform's layout of a record list.
package com.torneno.record.domain;

public enum RecordLayoutConfig {
  GRID
}
