// Stand-in for the host platform's privilege escalation: runs an action with administrator rights.
package com.torneno.security.auth;

import java.util.concurrent.Callable;

public class SecurityEscalator {
  private static final ThreadLocal<Boolean> RUNNING_AS_ADMIN = ThreadLocal.withInitial(() -> Boolean.FALSE);

  public <T> T runAsAdmin(Callable<T> action) throws Exception {
    boolean before = RUNNING_AS_ADMIN.get();
    RUNNING_AS_ADMIN.set(Boolean.TRUE);
    try {
      return action.call();
    } finally {
      RUNNING_AS_ADMIN.set(before);
    }
  }

  /** Whether the current thread runs inside runAsAdmin. */
  public static boolean isRunningAsAdmin() {
    return RUNNING_AS_ADMIN.get();
  }
}
