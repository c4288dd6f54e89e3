/*
 * Gives every row of a table chosen by the subclass a random uuid. execute reads all ids, then
 * writes a fresh UUID string for each id through one prepared update that is sent in batches. Both
 * SQL strings are built from getTableName, so it must name a table that has id and uuid columns.
 * Any SQL or database error is rethrown as a CustomChangeException.
 */
package com.torneno.requirementscapture.migration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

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

@SuppressFBWarnings("SQL_INJECTION_JDBC")
public abstract class DataModelUuidAdditionMigration implements CustomTaskChange {

  /**
   * Largest number of queued updates held before they are sent to the database in one call.
   */
  private static final int BATCH_SIZE_LIMIT = 1000;

  @Override
  public void execute(Database database) throws CustomChangeException {
    String tableName = getTableName();
    JdbcConnection dbConn = (JdbcConnection) database.getConnection();

    try (Statement statement = dbConn.createStatement()) {
      String dataModelQuery = String.format("SELECT id FROM %s", tableName);
      String updateStatement = String.format("UPDATE %s SET uuid = ? WHERE id = ?", tableName);
      try (ResultSet rsEntries = statement.executeQuery(dataModelQuery); PreparedStatement preparedStatement = dbConn.prepareStatement(updateStatement)) {
        int batchSize = 0;
        while (rsEntries.next()) {
          long dataModelId = rsEntries.getLong(1);
          String newUuid = UUID.randomUUID().toString();
          preparedStatement.setString(1, newUuid);
          preparedStatement.setLong(2, dataModelId);
          preparedStatement.addBatch();
          // The count goes up after each add, so with 2500 rows the batch is sent at the 1000th
          // and 2000th rows, and the last 500 rows wait for the flush below.
          if (++batchSize >= BATCH_SIZE_LIMIT) {
            preparedStatement.executeBatch();
            batchSize = 0;
          }
        }

        // Sends the leftover rows. It is skipped when the table is empty or the row count is an
        // exact multiple of 1000, because those rows were already sent.
        if (batchSize > 0) {
          preparedStatement.executeBatch();
        }
      }

    } catch (SQLException | DatabaseException e) {
      throw new CustomChangeException(e);
    }
  }

  protected abstract String getTableName();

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
