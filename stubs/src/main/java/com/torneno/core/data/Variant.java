// Stand-in for the host platform's "any type" holder: a record field declared as any type keeps its value wrapped in one.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

public final class Variant implements Serializable {
  private final Value wrapped;

  public Variant(Value wrapped) {
    this.wrapped = wrapped;
  }

  /** The stored value of the wrapped Value. */
  public Object getValue() {
    return wrapped.getValue();
  }

  public Value getWrapped() {
    return wrapped;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Variant other && wrapped.equals(other.wrapped);
  }

  @Override
  public int hashCode() {
    return wrapped.hashCode();
  }

  @Override
  public String toString() {
    return wrapped.toString();
  }
}
