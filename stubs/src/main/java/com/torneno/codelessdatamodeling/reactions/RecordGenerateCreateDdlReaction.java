// Stand-in for the host platform's reaction that gathers what a table's stored record type already holds.
package com.torneno.codelessdatamodeling.reactions;

import com.torneno.codelessdatamodeling.services.RecordTypeSourceFieldMetadata;
import com.torneno.record.entities.RecordSourceFieldCfg;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.type.cdt.value.CodelessDataModelingDto;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RecordGenerateCreateDdlReaction {
  private RecordGenerateCreateDdlReaction() {
  }

  /**
   * The source fields of the stored record type backed by the DTO's table, by field uuid; empty
   * when no stored record type reads that table.
   */
  public static Map<String, RecordTypeSourceFieldMetadata> getRecordTypeSourceFieldMetadataMap(
      CodelessDataModelingDto dto, RecordTypeDefinitionService recordTypeDefinitionService) {
    Map<String, RecordTypeSourceFieldMetadata> metadata = new LinkedHashMap<>();
    String sourceUuid = String.format("%s@%s", dto.getTableName(), dto.getDatasourceUuid());
    recordTypeDefinitionService.getBySourceUuid(sourceUuid).ifPresent(recordType -> {
      for (RecordSourceFieldCfg field : recordType.getSourceConfiguration().getSourceAndCustomFields()) {
        metadata.put(field.getUuid(),
            new RecordTypeSourceFieldMetadata(field.getUuid(), field.getSourceFieldName(), field.getIsRecordId(), field.getIsUnique()));
      }
    });
    return metadata;
  }
}
