/*
 * Runs the shared UUID backfill on the entity table, giving each row a new random uuid.
 */
package com.torneno.requirementscapture.migration;

public class EntityUuidAdditionMigration extends DataModelUuidAdditionMigration {

  @Override
  protected String getTableName() {
    return "req_capture_entity";
  }

  @Override
  public String getConfirmationMessage() {
    return "Done migrating composer data model entities to have uuids.";
  }

}
