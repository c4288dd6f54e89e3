// Stand-in for the host platform's operator that joins the two fields of a relationship.
package com.torneno.record.relatedrecords;

public enum RelationshipOperator {
  EQUALS
}
