// Stand-in for the host platform's evaluation context: the calling user and locale.
package com.torneno.core.expr;

import com.torneno.core.data.Session;

import java.util.Locale;

public class AppianScriptContext implements Session {
  private final String username;
  private final Locale locale;

  public AppianScriptContext(String username, Locale locale) {
    this.username = username;
    this.locale = locale;
  }

  public Session getSession() {
    return this;
  }

  public String getEffectiveUsername() {
    return username;
  }

  public Locale getLocale() {
    return locale;
  }
}
