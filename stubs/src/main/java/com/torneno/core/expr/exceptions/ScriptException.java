// Stand-in for the host platform's checked evaluation error.
package com.torneno.core.expr.exceptions;

public class ScriptException extends Exception {
  public ScriptException(String message) {
    super(message);
  }

  public ScriptException(Throwable cause) {
    super(cause);
  }
}
