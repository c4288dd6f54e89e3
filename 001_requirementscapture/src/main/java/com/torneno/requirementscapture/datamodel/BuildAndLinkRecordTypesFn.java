package com.torneno.requirementscapture.datamodel;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.contracts.objectgeneration.RecordTypeGenerationResult;
import com.torneno.requirementscapture.contracts.objectgeneration.RecordTypeGenerationService;
import com.torneno.requirementscapture.objectgeneration.ComposerToRecordTypeNameConversionFn;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * requirements_capture_buildAndLinkRecordTypes_internal(string appUuid, string appPrefix, string dataSourceUuid)
 * <p>
 * Generates a table and a record type for each entity of the app's data model that is not yet
 * linked to a record type, links each record type to its entity and sets the relationships.
 * <p>
 * returns(map) with generatedRecordTypes (list of maps with id, name and uuid) and sqlDocumentId
 * (the combined SQL document of all generated tables)
 */
@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class BuildAndLinkRecordTypesFn extends Function {
    public static final String FN_NAME = "requirements_capture_buildAndLinkRecordTypes_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private transient final RequirementsCaptureService rcs;
    private transient final RecordTypeGenerationService recordTypeGenerationService;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public BuildAndLinkRecordTypesFn(RequirementsCaptureService rcs, RecordTypeGenerationService recordTypeGenerationService) {
        this.rcs = rcs;
        this.recordTypeGenerationService = recordTypeGenerationService;
    }

    /**
     * Takes exactly three arguments. An empty appUuid or a missing capture throws to the caller, as
     * in GetEntitiesFn.
     */
    @Override
    public Value<ImmutableDictionary> eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) {
        check(value, 3, 3);

        String appUuid = Type.STRING.castStorage(value[0], context);
        String appPrefix = Type.STRING.castStorage(value[1], context);
        String dataSourceUuid = Type.STRING.castStorage(value[2], context);
        if (appUuid.isEmpty()) {
            throw new IllegalArgumentException("Invalid input: appUuid must not be empty");
        }

        RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
        if (rc == null) {
            throw new IllegalStateException("Requirements capture does not exist");
        }
        Long rcId = rc.getId();

        // Entities already linked to a record type are left out. The others get their record type
        // name, e.g. "ORDER_ITEM" with prefix "ABC" gives "ABC Order Item"; the persisted entity
        // keeps its own name.
        List<ReqCaptureEntityDto> entities = rcs.getEntities(rcId).stream()
            .filter(entity -> entity.designObjectRefs().stream()
                .noneMatch(ref -> Type.RECORD_TYPE_ID.getQNameAsString().equals(ref.designObjectTypeQname())))
            .map(entity -> new ReqCaptureEntityDto(ComposerToRecordTypeNameConversionFn.convert(entity.name(), appPrefix), entity))
            .toList();

        RecordTypeGenerationResult result = recordTypeGenerationService.generateAndLinkRecordTypes(
            entities, context, appPrefix, rcId, dataSourceUuid);

        ImmutableDictionary[] generatedRecordTypes = result.getGeneratedRecordTypes().stream()
            .map(recordType -> ImmutableDictionary.of(recordType, Value::valueOf))
            .toArray(ImmutableDictionary[]::new);
        return Type.MAP.valueOf(FluentImmutableDictionary.create()
            .put("generatedRecordTypes", Type.LIST_OF_MAP.valueOf(generatedRecordTypes))
            .put("sqlDocumentId", Value.valueOf(result.getSqlDocumentId()))
            .toImmutableDictionary());
    }
}
