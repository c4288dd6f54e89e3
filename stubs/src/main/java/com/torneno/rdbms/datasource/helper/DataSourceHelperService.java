// Stand-in for the host platform's data source helper: SQL name limits and table names for the one data source.
package com.torneno.rdbms.datasource.helper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Locale;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DataSourceHelperService {
  /** Used when the driver reports no limit (0), as H2 does. */
  private static final int DEFAULT_MAX_SQL_NAME_LENGTH = 64;

  private final DataSource dataSource;

  public DataSourceHelperService(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  /** The longest table or column name the data source takes: the smaller of the two limits its driver reports. */
  public int getMaxSqlNameLength(String dataSourceUuid) throws DataSourceHelperException {
    if (StringUtils.isBlank(dataSourceUuid)) {
      throw new DataSourceHelperException("No data source uuid given");
    }
    try (Connection connection = dataSource.getConnection()) {
      DatabaseMetaData metaData = connection.getMetaData();
      return Math.min(orDefault(metaData.getMaxTableNameLength()), orDefault(metaData.getMaxColumnNameLength()));
    } catch (SQLException e) {
      throw new DataSourceHelperException("Could not read the limits of data source " + dataSourceUuid, e);
    }
  }

  /**
   * Lower case, every run of characters other than letters, digits and "_" made one "_", no "_" at
   * either end, "t_" in front of a leading digit, cut to maxLength. Right: whether the name changed.
   */
  public Pair<String, Boolean> formatTableName(String tableName, int maxLength) throws DataSourceHelperException {
    if (maxLength < 1) {
      throw new DataSourceHelperException("Invalid maximum name length: " + maxLength);
    }
    String formatted = StringUtils.defaultString(tableName).toLowerCase(Locale.ROOT)
        .replaceAll("[^a-z0-9_]+", "_")
        .replaceAll("_+", "_")
        .replaceAll("^_|_$", "");
    if (formatted.isEmpty()) {
      throw new DataSourceHelperException("No table name can be made from \"" + tableName + "\"");
    }
    if (Character.isDigit(formatted.charAt(0))) {
      formatted = "t_" + formatted;
    }
    if (formatted.length() > maxLength) {
      formatted = StringUtils.stripEnd(formatted.substring(0, maxLength), "_");
    }
    return Pair.of(formatted, !formatted.equals(tableName));
  }

  private static int orDefault(int limit) {
    return limit > 0 ? limit : DEFAULT_MAX_SQL_NAME_LENGTH;
  }
}
