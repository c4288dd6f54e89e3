// Stand-in for the host platform's content constants: column ids and name-uniqueness levels.
package com.torneno.suiteapi.content;

public final class ContentConstants {
  public static final Integer COLUMN_ATTRIBUTES = 10;
  public static final Integer UNIQUE_NONE = 0;

  private ContentConstants() {
  }
}
