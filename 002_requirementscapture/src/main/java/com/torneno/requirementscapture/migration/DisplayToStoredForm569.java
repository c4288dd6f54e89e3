/*
 * Rewrites each non-blank requirements_capture_string in requirements_capture from display form
 * into the evaluable form that Expression produces. It issues one UPDATE per row and commits once
 * after the loop. Rows whose text fails to convert are left as they are. convertFromV1 does the
 * same conversion on a single string for other callers, but on failure it returns a fixed fallback
 * instead of skipping the value.
 */
package com.torneno.requirementscapture.migration;

import com.torneno.core.expr.Expression;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import org.apache.commons.lang3.StringUtils;

public class DisplayToStoredForm569 implements CustomTaskChange {
  @Override
  public void execute(Database database) throws CustomChangeException {
    try {
      final JdbcConnection dbConn = (JdbcConnection) database.getConnection();
      final String QUERY_SQL = "SELECT id, application_uuid, requirements_capture_string FROM requirements_capture";

      final String UPDATE_SQL = ""
          + "  UPDATE requirements_capture\n"
          + "  SET\n"
          + "    requirements_capture_string = ?\n"
          + "  WHERE id = ?\n";

      // The update is prepared once and reused for every row while the query's result set is still
      // open. All three resources close when the block ends.
      try (PreparedStatement UPDATE_PS = dbConn.prepareStatement(UPDATE_SQL); Statement queryStmt = dbConn.createStatement(); ResultSet rs = queryStmt.executeQuery(QUERY_SQL)) {

        while (rs.next()) {
          long id = rs.getLong("id");
          String v1String = rs.getString("requirements_capture_string");

          // Null, empty and whitespace-only values are never converted or written back.
          if (StringUtils.isBlank(v1String)) {
            continue;
          }

          String storedString;
          try {
            storedString = Expression.fromDisplayForm(v1String).getEvaluableExpression();
          } catch (Exception e) {
            // A value that fails to parse or convert keeps its text rather than becoming "{}".
            continue;
          }

          // Both parameters are set again for every row, so each execute writes only the current
          // row's id and converted text.
          UPDATE_PS.clearParameters();
          UPDATE_PS.setString(1, storedString);
          UPDATE_PS.setLong(2, id);

          UPDATE_PS.execute();
        }

        // Commits only after every row has been handled. If a query or update throws, control
        // jumps to the catch below and this commit is not reached.
        dbConn.commit();
      }

    } catch (Exception e) {
      throw new CustomChangeException("Failed to update the requirements_capture_string column in requirements_capture table", e);
    }

  }

  public String getConfirmationMessage() {
    return "Done migrating Requirements Copilot to V1";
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

  /**
   * Any parse or conversion failure returns "{}".
   */
  public static String convertFromV1(final String requirementsCaptureStringV1) {
    try {
      return Expression.fromDisplayForm(requirementsCaptureStringV1).getEvaluableExpression();
    } catch (Exception e) {
      return "{}";
    }
  }

}
