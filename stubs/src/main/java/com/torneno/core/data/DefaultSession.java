// Stand-in for the host platform's default (system) session.
package com.torneno.core.data;

import java.util.Locale;

public final class DefaultSession implements Session {
  private static final DefaultSession INSTANCE = new DefaultSession();

  private DefaultSession() {
  }

  public static Session getDefaultSession() {
    return INSTANCE;
  }

  @Override
  public String getEffectiveUsername() {
    return "Administrator";
  }

  @Override
  public Locale getLocale() {
    return Locale.US;
  }
}
