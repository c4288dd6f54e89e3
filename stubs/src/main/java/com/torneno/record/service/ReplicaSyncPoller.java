// Stand-in for the host platform's replica sync tracker: loads a table-backed record type's rows and reports how many.
package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.record.sources.RecordSourceType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.sql.DataSource;

public class ReplicaSyncPoller {
  private final RecordTypeDefinitionService recordTypeDefinitionService;
  private final DataSource dataSource;

  public ReplicaSyncPoller(RecordTypeDefinitionService recordTypeDefinitionService, DataSource dataSource) {
    this.recordTypeDefinitionService = recordTypeDefinitionService;
    this.dataSource = dataSource;
  }

  /** Empty unless the uuid names a stored record type backed by a table; else the load of that table. */
  public Optional<Future<ReplicaLoadResult>> getFutureForRecordType(String recordTypeUuid) {
    RecordTypeDefinition recordType;
    try {
      recordType = recordTypeDefinitionService.getByUuid(recordTypeUuid);
    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
      return Optional.empty();
    }
    if (recordType.getSourceConfiguration() == null
        || recordType.getSourceConfiguration().getSourceType() != RecordSourceType.RDBMS_TABLE) {
      return Optional.empty();
    }
    String table = recordType.getSourceConfiguration().getSourceUuid().split("@")[0];
    try (Connection connection = dataSource.getConnection();
         Statement statement = connection.createStatement();
         ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM \"" + table + "\"")) {
      rows.next();
      return Optional.of(CompletableFuture.completedFuture(new ReplicaLoadResult(recordTypeUuid, rows.getLong(1))));
    } catch (SQLException e) {
      return Optional.of(CompletableFuture.failedFuture(e));
    }
  }
}
