/*
 * Gives every row of req_capture_persona a random uuid. execute walks all ids from one query, and
 * for each id it prepares, runs and closes its own UPDATE while the result set stays open. Unlike
 * the batched data-model migrations, each row is written at once, with one round trip per persona.
 * SQL and database errors are rethrown as CustomChangeException.
 */
package com.torneno.requirementscapture.migration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class PersonaUuidAdditionMigration implements CustomTaskChange {

  @Override
  public void execute(Database database) throws CustomChangeException {
    JdbcConnection dbConn = (JdbcConnection) database.getConnection();

    try (Statement statement = dbConn.createStatement()) {
      String personasQuery = "SELECT id FROM req_capture_persona";
      try (ResultSet rsEntries = statement.executeQuery(personasQuery)) {
        while (rsEntries.next()) {
          long personaId = rsEntries.getLong(1);
          String newUuid = UUID.randomUUID().toString();

          String updateStatement = "UPDATE req_capture_persona SET uuid = ? WHERE id = ?";

          // A new statement is opened and closed for each persona. If an update fails, the loop
          // ends and the catch below takes over, so the remaining personas are not processed.
          try (PreparedStatement preparedStatement = dbConn.prepareStatement(updateStatement)) {
            preparedStatement.setString(1, newUuid);
            preparedStatement.setLong(2, personaId);
            preparedStatement.executeUpdate();
          }
        }
      }
    } catch (SQLException | DatabaseException e) {
      throw new CustomChangeException(e);
    }
  }

  public String getConfirmationMessage() {
    return "Done migrating composer personas to have uuids.";
  }

  @Override
  public void setUp() throws SetupException {
    // No setup needed
  }

  @Override
  public void setFileOpener(ResourceAccessor resourceAccessor) {
    // We don't need to access files
  }

  @Override
  public ValidationErrors validate(Database database) {
    return null;
  }
}
