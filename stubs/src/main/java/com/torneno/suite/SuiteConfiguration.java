// Stand-in for the host platform's suite configuration: the web context path, from the setting rc.suite.contextPath.
package com.torneno.suite;

public class SuiteConfiguration {
  private final String contextPath;

  public SuiteConfiguration(String contextPath) {
    this.contextPath = contextPath;
  }

  public String getContextPath() {
    return contextPath;
  }
}
