// Stand-in for the host platform's record type feature flags, kept as one bit per feature in a mask.
package com.torneno.record.domain;

import java.util.List;

public final class RecordTypeEnabledFeatures {
  /** The known features; a feature's bit is 1 shifted left by its position here. */
  private static final List<String> FEATURES = List.of(
      "recordActionUuids",
      "recordActionReferenceKeys",
      "userFilterUuids",
      "modernExpressionBackedRecord",
      "rtdFieldReferences",
      "combinedRlsAndDefaultFilters",
      "increasedRelatedRecordDataLimit",
      "relatedActionContextFieldDiscovery",
      "discoveryPostProcessing");

  private RecordTypeEnabledFeatures() {
  }

  public static long getBitMask(List<String> featureNames) {
    long mask = 0L;
    for (String name : featureNames) {
      int index = FEATURES.indexOf(name);
      if (index < 0) {
        throw new IllegalArgumentException("Unknown record type feature: " + name);
      }
      mask |= 1L << index;
    }
    return mask;
  }
}
