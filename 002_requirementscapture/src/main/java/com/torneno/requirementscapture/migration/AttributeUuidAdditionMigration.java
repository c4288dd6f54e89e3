/*
 * Points the shared UUID backfill at the attribute table, giving each of its rows a fresh random
 * uuid.
 */
package com.torneno.requirementscapture.migration;

public class AttributeUuidAdditionMigration extends DataModelUuidAdditionMigration {

  @Override
  protected String getTableName() {
    return "req_cap_entity_attribute";
  }

  @Override
  public String getConfirmationMessage() {
    return "Done migrating composer data model attributes to have uuids.";
  }

}
