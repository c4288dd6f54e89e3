// Stand-in for the host platform's error from the data source helper.
package com.torneno.rdbms.datasource.helper;

public class DataSourceHelperException extends Exception {
  public DataSourceHelperException(String message) {
    super(message);
  }

  public DataSourceHelperException(String message, Throwable cause) {
    super(message, cause);
  }
}
