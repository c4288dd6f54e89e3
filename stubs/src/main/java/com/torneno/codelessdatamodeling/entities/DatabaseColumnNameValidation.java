// Stand-in for the host platform's verdict on one column name of a table to generate.
package com.torneno.codelessdatamodeling.entities;

public class DatabaseColumnNameValidation {
  private final String columnName;
  /** Null when the name is valid. */
  private final String error;

  public DatabaseColumnNameValidation(String columnName, String error) {
    this.columnName = columnName;
    this.error = error;
  }

  public boolean isValid() {
    return error == null;
  }

  @Override
  public String toString() {
    return isValid() ? columnName + ": valid" : columnName + ": " + error;
  }
}
