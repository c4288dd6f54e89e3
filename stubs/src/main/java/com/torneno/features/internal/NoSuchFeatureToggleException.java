// Stand-in for the host platform's error for a feature toggle key that no definition declares.
package com.torneno.features.internal;

public class NoSuchFeatureToggleException extends RuntimeException {
  public NoSuchFeatureToggleException(String key) {
    super("No feature toggle is declared with the key " + key);
  }
}
