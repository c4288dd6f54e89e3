// Stand-in for the host platform's kinds of user filter on a record list.
package com.torneno.record.domain;

public enum FacetType {
  CUSTOM_BUCKETS_CLOSED
}
