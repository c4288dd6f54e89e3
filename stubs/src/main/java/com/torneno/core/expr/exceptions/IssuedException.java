// Stand-in for the host platform's error that carries a message meant for the designer.
package com.torneno.core.expr.exceptions;

public class IssuedException extends RuntimeException {
  public IssuedException(String message) {
    super(message);
  }
}
