// Stand-in for the host platform's enumeration of UX plan field kinds.
package com.torneno.core.expr.portable.cdt;

public enum UXPlanFieldDefinitionType {
  TEXT,
  PARAGRAPH,
  NUMBER,
  BOOLEAN,
  DATE,
  DATE_TIME,
  SELECT,
  NESTED
}
