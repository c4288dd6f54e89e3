// Stand-in for the host platform's system roles.
package com.torneno.security.authz;

public enum SystemRole {
  DESIGNER
}
