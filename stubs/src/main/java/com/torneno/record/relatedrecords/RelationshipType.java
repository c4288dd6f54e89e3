// Stand-in for the host platform's kinds of relationship between record types.
package com.torneno.record.relatedrecords;

public enum RelationshipType {
  ONE_TO_ONE,
  ONE_TO_MANY,
  MANY_TO_ONE
}
