// Stand-in for the host platform's error for an object that does not exist.
package com.torneno.exceptions;

public class ObjectNotFoundException extends Exception {
  public ObjectNotFoundException(String message) {
    super(message);
  }
}
