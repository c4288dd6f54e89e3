// Stand-in for the host platform's value whose fields are read by name as Values.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

public interface ValueFieldAddressable {
  /** The field's value, or null when there is no such field. */
  Value getValue(String key);
}
