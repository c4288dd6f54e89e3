// Stand-in for the host platform's type of a record type whose data is kept in a replica.
package com.torneno.type.refs;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

public final class RecordsReplicaDataType {
  public static final QName QNAME = new QName(Type.NAMESPACE, "RecordsReplicaDataType");

  private RecordsReplicaDataType() {
  }
}
