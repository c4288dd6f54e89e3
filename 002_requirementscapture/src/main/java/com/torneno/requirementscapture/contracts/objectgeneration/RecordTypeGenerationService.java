/*
 * Contract that builds record types from requirements-capture data model entities for an app
 * prefix, capture id and data source uuid, and reports them in a RecordTypeGenerationResult.
 */
package com.torneno.requirementscapture.contracts.objectgeneration;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;

import java.util.List;

public interface RecordTypeGenerationService {

  RecordTypeGenerationResult generateAndLinkRecordTypes(
      List<ReqCaptureEntityDto> availableDataModelEntities,
      AppianScriptContext context,
      String appPrefix,
      Long rcId,
      String dataSourceUuid);
}
