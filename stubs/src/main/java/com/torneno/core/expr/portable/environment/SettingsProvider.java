// Stand-in for the host platform's settings: here the suite's base URI.
package com.torneno.core.expr.portable.environment;

import org.apache.commons.lang3.StringUtils;

public class SettingsProvider {
  private final String suiteBaseUri;

  public SettingsProvider(String suiteBaseUri) {
    this.suiteBaseUri = suiteBaseUri;
  }

  /** The base URI without a trailing "/", so paths can be appended to it. */
  public String getSuiteBaseUri() {
    return StringUtils.removeEnd(suiteBaseUri, "/");
  }
}
