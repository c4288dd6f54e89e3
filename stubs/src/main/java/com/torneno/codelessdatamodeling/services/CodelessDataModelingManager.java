// Stand-in for the host platform's table script service: writes CREATE/ALTER TABLE scripts as numbered documents and runs them.
package com.torneno.codelessdatamodeling.services;

import com.torneno.codelessdatamodeling.CodelessDataModelingTracingContext;
import com.torneno.codelessdatamodeling.entities.CodelessDataModelingGenerationResult;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.rdbms.datasource.helper.DataSourceHelperException;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.record.entities.RecordSourceCfg;
import com.torneno.record.entities.RecordSourceFieldCfg;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.type.cdt.value.CodelessDataModelingColumn;
import com.torneno.type.cdt.value.CodelessDataModelingDto;
import com.torneno.type.cdt.value.DesignerDtoRecordRelationshipCfg;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CodelessDataModelingManager {
  private static final Logger LOG = Logger.getLogger(CodelessDataModelingManager.class);
  private static final long DEFAULT_TEXT_LENGTH = 255L;

  private final DataSource dataSource;
  private final DataSourceHelperService dataSourceHelperService;
  private final RecordTypeDefinitionService recordTypeDefinitionService;
  private final Map<Long, SqlDocument> documents = new HashMap<>();
  private long lastDocumentId;

  /** A script for one data source; lines starting with "--" are comments, the others statements. */
  private record SqlDocument(Long id, String datasourceUuid, String tableName, boolean isUpdate, int newColumnCount, List<String> lines) {
    List<String> statements() {
      return lines.stream().filter(line -> !line.startsWith("--")).toList();
    }
  }

  public CodelessDataModelingManager(DataSource dataSource, DataSourceHelperService dataSourceHelperService,
                                     RecordTypeDefinitionService recordTypeDefinitionService) {
    this.dataSource = dataSource;
    this.dataSourceHelperService = dataSourceHelperService;
    this.recordTypeDefinitionService = recordTypeDefinitionService;
  }

  /**
   * Writes the script for the DTO's table and keeps it as a new document (or appends it to
   * appendToDocumentId). Create: a CREATE TABLE of all columns, under the DTO's table name or, if a
   * table of that name exists and ifNotExists is false, the first free name with "_1", "_2", ...
   * (set back on the DTO). Update: an ADD COLUMN for each column that the table does not have yet,
   * i.e. that is not among existingFields (the stored record type's fields by uuid) or, when there
   * are none, not among existingColumns. Both: a foreign key for each MANY_TO_ONE or ONE_TO_ONE
   * relationship from a non-key column to the key or a unique column of a stored table-backed record
   * type on the same data source, unless the column has one already.
   */
  public synchronized CodelessDataModelingGenerationResult generateSql(
      CodelessDataModelingTracingContext context, CodelessDataModelingDto dto,
      List<CodelessDataModelingColumn> existingColumns, boolean ifNotExists, Long appendToDocumentId,
      boolean includeComments, boolean isUpdate, Map<String, RecordTypeSourceFieldMetadata> existingFields) {
    if (StringUtils.isAnyBlank(dto.getDatasourceUuid(), dto.getTableName())) {
      throw new IllegalArgumentException("A table needs a data source and a name");
    }
    if (!isUpdate && dto.getColumns().isEmpty()) {
      throw new IllegalArgumentException("The table " + dto.getTableName() + " has no columns");
    }
    int maxNameLength = getMaxNameLength(dto.getDatasourceUuid());
    List<String> lines = new ArrayList<>();
    if (includeComments) {
      lines.add(String.format("-- %s: %s", context, dto.getRecordTypeName()));
    }
    int newColumnCount;
    try (Connection connection = dataSource.getConnection()) {
      Set<String> tables = getTableNames(connection);
      if (isUpdate) {
        Set<String> existing = new HashSet<>(existingFields.keySet());
        if (existing.isEmpty()) {
          existingColumns.forEach(column -> existing.add(column.getUuid()));
        }
        List<CodelessDataModelingColumn> newColumns = dto.getColumns().stream().filter(column -> !existing.contains(column.getUuid())).toList();
        for (CodelessDataModelingColumn column : newColumns) {
          lines.add(String.format("ALTER TABLE %s ADD COLUMN %s %s%s", quote(dto.getTableName()), quote(column.getColumnName()),
              sqlType(column), column.isIsUnique() ? " UNIQUE" : ""));
        }
        newColumnCount = newColumns.size();
      } else {
        if (!ifNotExists) {
          dto.setTableName(getFreeTableName(dto.getTableName(), tables, maxNameLength));
        }
        lines.add(createTable(dto, ifNotExists));
        newColumnCount = dto.getColumns().size();
      }
      Map<String, String> columnNames = new HashMap<>();
      existingFields.values().forEach(field -> columnNames.put(field.getUuid(), field.getSourceFieldName()));
      dto.getColumns().forEach(column -> columnNames.put(column.getUuid(), column.getColumnName()));
      Set<String> keyedColumns = tables.contains(dto.getTableName().toLowerCase(Locale.ROOT))
          ? getForeignKeyColumns(connection, dto.getTableName()) : new HashSet<>();
      for (DesignerDtoRecordRelationshipCfg relationship : dto.getRelationships()) {
        String foreignKey = foreignKey(dto, relationship, columnNames, keyedColumns, maxNameLength);
        if (foreignKey != null) {
          lines.add(foreignKey);
        }
      }
    } catch (SQLException e) {
      throw new IllegalStateException("Could not read the tables of data source " + dto.getDatasourceUuid(), e);
    }

    SqlDocument document;
    if (appendToDocumentId != null) {
      SqlDocument previous = getDocument(appendToDocumentId);
      List<String> allLines = new ArrayList<>(previous.lines());
      allLines.addAll(lines);
      document = new SqlDocument(previous.id(), previous.datasourceUuid(), previous.tableName(), previous.isUpdate(),
          previous.newColumnCount() + newColumnCount, allLines);
    } else {
      document = new SqlDocument(++lastDocumentId, dto.getDatasourceUuid(), dto.getTableName(), isUpdate, newColumnCount, lines);
    }
    documents.put(document.id(), document);
    return toResult(document);
  }

  /**
   * Runs the document on the data source. It must be for that data source and table and of the
   * given kind (create or update); a column count other than the document's is logged.
   */
  public synchronized void publishSql(CodelessDataModelingTracingContext context, String datasourceUuid, Long documentId,
                                      String expectedTableName, boolean isUpdate, int numColumns) {
    SqlDocument document = getDocument(documentId);
    if (!document.datasourceUuid().equals(datasourceUuid)) {
      throw new IllegalArgumentException(String.format("SQL document %d is for data source %s, not %s", documentId, document.datasourceUuid(), datasourceUuid));
    }
    if (!document.tableName().equals(expectedTableName)) {
      throw new IllegalStateException(String.format("SQL document %d is for table %s, not %s", documentId, document.tableName(), expectedTableName));
    }
    if (document.isUpdate() != isUpdate) {
      throw new IllegalArgumentException(String.format("SQL document %d is %s script", documentId, document.isUpdate() ? "an update" : "a create"));
    }
    if (document.newColumnCount() != numColumns) {
      LOG.warn(String.format("%s: SQL document %d adds %d column(s), %d expected", context, documentId, document.newColumnCount(), numColumns));
    }
    try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
      connection.setAutoCommit(false);
      try {
        for (String sql : document.statements()) {
          statement.execute(sql);
        }
        connection.commit();
      } catch (SQLException e) {
        connection.rollback();
        throw e;
      }
    } catch (SQLException e) {
      throw new IllegalStateException(String.format("Could not run SQL document %d: %s", documentId, e.getMessage()), e);
    }
  }

  /** A new document holding the given documents' lines in the given order. */
  public synchronized CodelessDataModelingGenerationResult combineSqlDocs(List<Long> documentIds) {
    List<SqlDocument> parts = documentIds.stream().map(this::getDocument).toList();
    List<String> lines = new ArrayList<>();
    parts.forEach(part -> lines.addAll(part.lines()));
    SqlDocument combined = new SqlDocument(++lastDocumentId,
        parts.isEmpty() ? null : parts.get(0).datasourceUuid(),
        parts.stream().map(SqlDocument::tableName).distinct().collect(Collectors.joining(", ")),
        parts.stream().anyMatch(SqlDocument::isUpdate),
        parts.stream().mapToInt(SqlDocument::newColumnCount).sum(),
        lines);
    documents.put(combined.id(), combined);
    return toResult(combined);
  }

  private SqlDocument getDocument(Long documentId) {
    SqlDocument document = documents.get(documentId);
    if (document == null) {
      throw new IllegalArgumentException("No SQL document " + documentId);
    }
    return document;
  }

  private static CodelessDataModelingGenerationResult toResult(SqlDocument document) {
    ImmutableDictionary value = FluentImmutableDictionary.create()
        .put("documentId", Type.INTEGER.valueOf(document.id().intValue()))
        .put("tableName", Type.STRING.valueOf(document.tableName()))
        .put("isEmpty", Type.getBooleanValue(document.statements().isEmpty()))
        .put("sql", Type.STRING.valueOf(document.lines().stream().map(line -> line.startsWith("--") ? line : line + ";").collect(Collectors.joining("\n"))))
        .toImmutableDictionary();
    return new CodelessDataModelingGenerationResult(document.id(), Type.MAP.valueOf(ImmutableDictionary.of("value", Type.MAP.valueOf(value))));
  }

  private static String createTable(CodelessDataModelingDto dto, boolean ifNotExists) {
    List<String> parts = new ArrayList<>();
    String primaryKey = null;
    for (CodelessDataModelingColumn column : dto.getColumns()) {
      boolean isPrimaryKey = column.getUuid().equals(dto.getPkColumnUuid());
      parts.add(quote(column.getColumnName()) + " " + sqlType(column)
          + (isPrimaryKey && "INTEGER".equals(column.getFieldType().value()) ? " GENERATED BY DEFAULT AS IDENTITY" : ""));
      if (isPrimaryKey) {
        primaryKey = column.getColumnName();
      }
    }
    if (primaryKey != null) {
      parts.add("PRIMARY KEY (" + quote(primaryKey) + ")");
    }
    for (CodelessDataModelingColumn column : dto.getColumns()) {
      if (column.isIsUnique() && !column.getColumnName().equals(primaryKey)) {
        parts.add("UNIQUE (" + quote(column.getColumnName()) + ")");
      }
    }
    return String.format("CREATE TABLE %s%s (%n  %s%n)", ifNotExists ? "IF NOT EXISTS " : "", quote(dto.getTableName()),
        String.join(String.format(",%n  "), parts));
  }

  private static String sqlType(CodelessDataModelingColumn column) {
    String type = column.getFieldType().value();
    if (!"VARCHAR".equals(type)) {
      return type;
    }
    return String.format("VARCHAR(%d)", column.getLength() != null ? column.getLength() : DEFAULT_TEXT_LENGTH);
  }

  private String foreignKey(CodelessDataModelingDto dto, DesignerDtoRecordRelationshipCfg relationship, Map<String, String> columnNames,
                            Set<String> keyedColumns, int maxNameLength) {
    if (!"MANY_TO_ONE".equals(relationship.getRelationshipType()) && !"ONE_TO_ONE".equals(relationship.getRelationshipType())) {
      return null;
    }
    String column = columnNames.get(relationship.getSourceRecordTypeFieldUuid());
    if (column == null || relationship.getSourceRecordTypeFieldUuid().equals(dto.getPkColumnUuid())
        || keyedColumns.contains(column.toLowerCase(Locale.ROOT))) {
      return null;
    }
    RecordTypeDefinition target;
    try {
      target = recordTypeDefinitionService.getByUuid(relationship.getTargetRecordTypeUuid());
    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
      // System record types and unknown ones have no table here.
      return null;
    }
    RecordSourceCfg source = target.getSourceConfiguration();
    if (source == null || source.getSourceType() != RecordSourceType.RDBMS_TABLE) {
      return null;
    }
    String[] tableAndDataSource = source.getSourceUuid().split("@");
    if (tableAndDataSource.length != 2 || !tableAndDataSource[1].equals(dto.getDatasourceUuid())) {
      return null;
    }
    RecordSourceFieldCfg targetField = source.getSourceAndCustomFields().stream()
        .filter(field -> field.getUuid().equals(relationship.getTargetRecordTypeFieldUuid()))
        .findFirst().orElse(null);
    if (targetField == null || !(targetField.getIsRecordId() || targetField.getIsUnique())) {
      return null;
    }
    keyedColumns.add(column.toLowerCase(Locale.ROOT));
    String constraint = StringUtils.left(String.format("fk_%s_%s", dto.getTableName(), column), maxNameLength);
    return String.format("ALTER TABLE %s ADD CONSTRAINT %s FOREIGN KEY (%s) REFERENCES %s (%s)", quote(dto.getTableName()),
        quote(constraint), quote(column), quote(tableAndDataSource[0]), quote(targetField.getSourceFieldName()));
  }

  private static String getFreeTableName(String tableName, Set<String> tables, int maxNameLength) {
    String name = tableName;
    for (int i = 1; tables.contains(name.toLowerCase(Locale.ROOT)); i++) {
      String suffix = "_" + i;
      name = StringUtils.left(tableName, maxNameLength - suffix.length()) + suffix;
    }
    return name;
  }

  private int getMaxNameLength(String datasourceUuid) {
    try {
      return dataSourceHelperService.getMaxSqlNameLength(datasourceUuid);
    } catch (DataSourceHelperException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** The names of all tables, lower case. */
  private static Set<String> getTableNames(Connection connection) throws SQLException {
    Set<String> tables = new LinkedHashSet<>();
    try (ResultSet rows = connection.getMetaData().getTables(null, null, null, new String[] {"TABLE"})) {
      while (rows.next()) {
        tables.add(rows.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
      }
    }
    return tables;
  }

  /** The columns of the table that already have a foreign key, lower case. */
  private static Set<String> getForeignKeyColumns(Connection connection, String tableName) throws SQLException {
    Set<String> columns = new HashSet<>();
    try (ResultSet rows = connection.getMetaData().getImportedKeys(null, null, tableName)) {
      while (rows.next()) {
        columns.add(rows.getString("FKCOLUMN_NAME").toLowerCase(Locale.ROOT));
      }
    }
    return columns;
  }

  private static String quote(String identifier) {
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }
}
