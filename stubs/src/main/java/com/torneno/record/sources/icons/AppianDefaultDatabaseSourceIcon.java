// Stand-in for the host platform's icon of a record type backed by a database table.
package com.torneno.record.sources.icons;

import com.torneno.record.sources.RecordSourceType;

public class AppianDefaultDatabaseSourceIcon {
  private static final String IMAGE_PATH = "/recordtypedesigner/img/";

  public RecordSourceType getNodeSourceType() {
    return RecordSourceType.RDBMS_TABLE;
  }

  /** The icon's path below the suite's base URI, in its dark-theme form when asked. */
  public String getUri(boolean darkTheme) {
    return IMAGE_PATH + (darkTheme ? "database_source_dark.svg" : "database_source.svg");
  }
}
