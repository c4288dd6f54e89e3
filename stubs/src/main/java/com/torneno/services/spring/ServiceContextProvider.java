// Stand-in for the host platform's service context: who makes the current request, from the setting rc.user.
package com.torneno.services.spring;

public class ServiceContextProvider {
  public ServiceContext get() {
    return new ServiceContext(new Identity(System.getProperty("rc.user", "designer")));
  }

  /** The context of the current request. */
  public static final class ServiceContext {
    private final Identity identity;

    ServiceContext(Identity identity) {
      this.identity = identity;
    }

    public Identity getIdentity() {
      return identity;
    }
  }

  /** The user of a service context. */
  public static final class Identity {
    private final String username;

    Identity(String username) {
      this.username = username;
    }

    public String getIdentity() {
      return username;
    }
  }
}
