// Stand-in for the host platform's outcome of loading a record type's data into its replica.
package com.torneno.record.data.recordloaders;

public class ReplicaLoadResult {
  private final String recordTypeUuid;
  private final long rowCount;

  public ReplicaLoadResult(String recordTypeUuid, long rowCount) {
    this.recordTypeUuid = recordTypeUuid;
    this.rowCount = rowCount;
  }
}
