// Stand-in for the host platform's value whose fields are read by name.
package com.torneno.core.data;

public interface FieldAddressable {
  /** The field's value, or null when there is no such field. */
  Object get(Object key);
}
