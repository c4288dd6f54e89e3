// Stand-in for the host platform's application object.
package com.torneno.suiteapi.applications;

public class Application {
  private final String uuid;
  private String lastModifiedBy;

  public Application(String uuid) {
    this.uuid = uuid;
  }

  public String getUuid() {
    return uuid;
  }

  public String getLastModifiedBy() {
    return lastModifiedBy;
  }

  public void setLastModifiedBy(String lastModifiedBy) {
    this.lastModifiedBy = lastModifiedBy;
  }
}
