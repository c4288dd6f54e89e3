// Stand-in for the host platform's finer kinds of record field, for fields whose type alone does not say enough.
package com.torneno.core.expr.portable.cdt;

public enum RecordFieldSubtype {
  XL_TEXT
}
