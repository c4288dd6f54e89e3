/*
 * Runs the shared UUID backfill on the relationship table, giving each of its rows a new random
 * uuid.
 */
package com.torneno.requirementscapture.migration;

public class RelationshipUuidAdditionMigration extends DataModelUuidAdditionMigration {

  @Override
  protected String getTableName() {
    return "req_cap_entity_relationship";
  }

  @Override
  public String getConfirmationMessage() {
    return "Done migrating composer data model relationships to have uuids.";
  }

}
