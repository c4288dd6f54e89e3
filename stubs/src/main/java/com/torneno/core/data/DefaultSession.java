// Stand-in for the host platform's default (system) session.
package com.torneno.core.data;

public final class DefaultSession implements Session {
  private static final DefaultSession INSTANCE = new DefaultSession();

  private DefaultSession() {
  }

  public static Session getDefaultSession() {
    return INSTANCE;
  }
}
