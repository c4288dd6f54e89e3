// Stand-in for the host platform's rule whether writing a record also writes its related records.
package com.torneno.record.relatedrecords;

public enum UpdateBehavior {
  CASCADING,
  NON_CASCADING
}
