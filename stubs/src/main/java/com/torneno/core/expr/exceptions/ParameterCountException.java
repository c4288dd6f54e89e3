// Stand-in for the host platform's wrong-argument-count error.
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.portable.Value;

public class ParameterCountException extends RuntimeException {
  public ParameterCountException(String message) {
    super(message);
  }

  public static void check(Value[] args, int min, int max) {
    int count = args == null ? 0 : args.length;
    if (count < min || count > max) {
      throw new ParameterCountException(min == max
          ? String.format("Expected %d parameter(s), but found %d", min, count)
          : String.format("Expected %d to %d parameters, but found %d", min, max, count));
    }
  }
}
