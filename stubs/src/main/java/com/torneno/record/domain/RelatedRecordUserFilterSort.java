// Stand-in for the host platform's order of the options of a related-record user filter.
package com.torneno.record.domain;

public enum RelatedRecordUserFilterSort {
  ASCENDING
}
