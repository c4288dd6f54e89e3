// Stand-in for the host platform's query criteria: a test on an object's properties.
package com.torneno.common.query;

import java.util.Map;

@FunctionalInterface
public interface Criteria {
  /** Whether an object with these properties (by property key) meets the criteria. */
  boolean matches(Map<String, String> properties);
}
