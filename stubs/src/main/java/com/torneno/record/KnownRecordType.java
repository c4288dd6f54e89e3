// Stand-in for the host platform's system record types (users and documents) that any record type may relate to.
package com.torneno.record;

public enum KnownRecordType {
  USERS_RECORD_TYPE("SYSTEM_RECORD_TYPE_USER"),
  DOCUMENTS_RECORD_TYPE("SYSTEM_RECORD_TYPE_DOCUMENT");

  private final String uuid;

  KnownRecordType(String uuid) {
    this.uuid = uuid;
  }

  public String getUuid() {
    return uuid;
  }

  /** True when the uuid names one of the system record types. */
  public static boolean isKnown(String uuid) {
    for (KnownRecordType type : values()) {
      if (type.uuid.equals(uuid)) {
        return true;
      }
    }
    return false;
  }
}
