// Stand-in for the host platform's parse model node kinds; each one's text is the node's "type" field.
package com.torneno.core.data.parsemodel;

public enum ParseModelNodeType {
  /** A list {a, b} or a call with positional arguments f(a, b). */
  POSITIONAL("positional"),
  /** A call with keyword arguments f(x: a, y: b). */
  KEYWORDED("keyworded"),
  /** A text, number, boolean or null literal. */
  LITERAL("literal"),
  /** A name that is not called, such as ri!id. */
  ID("id");

  private final String text;

  ParseModelNodeType(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
