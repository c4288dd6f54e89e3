// Stand-in for the host platform's label of why a table script is generated: a new table or a change to one.
package com.torneno.codelessdatamodeling;

public enum CodelessDataModelingTracingContext {
  CDM_CREATE,
  CDM_UPDATE
}
