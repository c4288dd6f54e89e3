// Stand-in for the host platform's function identifier.
package com.torneno.core.expr;

import java.util.Objects;

public final class Id {
  private final Domain domain;
  private final String name;

  public Id(Domain domain, String name) {
    this.domain = domain;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Id other && domain == other.domain && Objects.equals(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, name);
  }

  @Override
  public String toString() {
    return domain.name().toLowerCase() + "!" + name;
  }
}
