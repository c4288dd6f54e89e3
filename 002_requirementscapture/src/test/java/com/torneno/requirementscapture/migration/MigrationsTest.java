/*
 * Runs three migration classes against tables made by hand in an in-memory H2 database and checks
 * their effect with plain JDBC. Each test opens its own connection wrapped in a Liquibase Database
 * and closes it afterwards. With no DB_CLOSE_DELAY, the named in-memory database is dropped when
 * that connection closes, so each test starts with no tables.
 */
package com.torneno.requirementscapture.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torneno.core.expr.Expression;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MigrationsTest {
  private Connection connection;
  private Database database;

  @BeforeEach
  void openDatabase() throws Exception {
    connection = DriverManager.getConnection("jdbc:h2:mem:migrations-test");
    database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
  }

  @AfterEach
  void closeDatabase() throws Exception {
    connection.close();
  }

  @Test
  void uuidMigrationsGiveEveryRowItsOwnUuid() throws Exception {
    try (Statement st = connection.createStatement()) {
      st.execute("CREATE TABLE req_capture_entity (id BIGINT PRIMARY KEY, uuid VARCHAR(36))");
      st.execute("CREATE TABLE req_capture_persona (id BIGINT PRIMARY KEY, uuid VARCHAR(36))");
    }
    // 1001 entity rows: one full batch of 1000 and a remainder of one.
    insertIds("INSERT INTO req_capture_entity (id) VALUES (?)", 1001);
    insertIds("INSERT INTO req_capture_persona (id) VALUES (?)", 3);

    // The migrations are called directly with the Liquibase Database, not through a changelog.
    new EntityUuidAdditionMigration().execute(database);
    new PersonaUuidAdditionMigration().execute(database);

    // Only rows holding distinct 36-character values are counted. One duplicate uuid, or a row
    // left null, would give less than 1001.
    assertEquals(1001, count("SELECT COUNT(DISTINCT uuid) FROM req_capture_entity WHERE LENGTH(uuid) = 36"));
    assertEquals(3, count("SELECT COUNT(DISTINCT uuid) FROM req_capture_persona WHERE LENGTH(uuid) = 36"));
  }

  @Test
  void displayFormsBecomeStoredFormsAndUnparsableOnesKeepTheirText() throws Exception {
    try (Statement st = connection.createStatement()) {
      st.execute("CREATE TABLE requirements_capture (id BIGINT PRIMARY KEY, application_uuid VARCHAR(255), "
          + "requirements_capture_string CLOB)");
    }
    // The four cases are a parsable display form, an unparsable one, null and blank text. Only the
    // first is expected to change; the other three must keep their text exactly.
    String[] texts = {"f(1, 2)", "f(1,", null, "  "};
    try (PreparedStatement ps = connection.prepareStatement("INSERT INTO requirements_capture VALUES (?, ?, ?)")) {
      for (int i = 0; i < texts.length; i++) {
        ps.setLong(1, i + 1);
        ps.setString(2, "app-" + (i + 1));
        ps.setString(3, texts[i]);
        ps.executeUpdate();
      }
    }

    new DisplayToStoredForm569().execute(database);

    // The expected value comes from Expression itself, so the test checks that the migration
    // applies the same conversion rather than matching a fixed string.
    assertEquals(Expression.fromDisplayForm("f(1, 2)").getEvaluableExpression(), text(1));
    assertEquals("f(1,", text(2));
    assertNull(text(3));
    assertEquals("  ", text(4));
  }

  /**
   * All rows are sent in one JDBC batch with ids 1 to rows. uuid stays null for the migrations to
   * fill.
   */
  private void insertIds(String sql, int rows) throws Exception {
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      for (long id = 1; id <= rows; id++) {
        ps.setLong(1, id);
        ps.addBatch();
      }
      ps.executeBatch();
    }
  }

  /**
   * Reads the first column of the first row, so the query must return at least one row.
   */
  private long count(String sql) throws Exception {
    try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      rs.next();
      return rs.getLong(1);
    }
  }

  /**
   * The rows were inserted with ids 1 to 4 in the order of texts, so text(2) returns the stored
   * value of "f(1,".
   */
  private String text(long id) throws Exception {
    try (PreparedStatement ps = connection.prepareStatement(
        "SELECT requirements_capture_string FROM requirements_capture WHERE id = ?")) {
      ps.setLong(1, id);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getString(1);
      }
    }
  }
}
