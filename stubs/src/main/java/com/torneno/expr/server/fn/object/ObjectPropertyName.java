// Stand-in for the host platform's names of the properties of a design object.
package com.torneno.expr.server.fn.object;

public enum ObjectPropertyName {
  NAME("name");

  private final String parameterName;

  ObjectPropertyName(String parameterName) {
    this.parameterName = parameterName;
  }

  /** The property's key, as criteria name it. */
  public String getParameterName() {
    return parameterName;
  }
}
