// Stand-in for the host platform's constants: booleans are stored as integers.
package com.torneno.core;

public final class Constants {
  public static final Integer BOOLEAN_TRUE = 1;
  public static final Integer BOOLEAN_FALSE = 0;

  private Constants() {
  }
}
