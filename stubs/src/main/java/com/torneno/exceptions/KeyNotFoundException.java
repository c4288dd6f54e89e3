// Stand-in for the host platform's error for a key that a value does not hold.
package com.torneno.exceptions;

public class KeyNotFoundException extends Exception {
  public KeyNotFoundException(String key) {
    super("Key not found: " + key);
  }
}
