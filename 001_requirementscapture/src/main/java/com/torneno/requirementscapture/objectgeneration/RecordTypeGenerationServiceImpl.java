/*
 * Turns requirements-capture entities into database tables and record types. Each entity is
 * converted to a codeless data model, its create DDL is generated and published, a record type is
 * created over the resulting table, and the entity is linked back to that record type. A second
 * pass wires relationships among the new record types. It also wires them to record types already
 * linked to other entities of the same capture, and to the built-in user and document record
 * types, publishing update DDL where foreign-key columns are added. The SQL document ids collected
 * from these publish steps share one list, and that list is combined into a single document at the
 * end.
 */
package com.torneno.requirementscapture.objectgeneration;

import com.torneno.codelessdatamodeling.CodelessDataModelingTracingContext;
import com.torneno.codelessdatamodeling.entities.CodelessDataModelingGenerationResult;
import com.torneno.codelessdatamodeling.reactions.RecordGenerateCreateDdlReaction;
import com.torneno.codelessdatamodeling.services.CodelessDataModelingManager;
import com.torneno.codelessdatamodeling.services.CodelessDataModelingXsdService;
import com.torneno.codelessdatamodeling.services.RecordTypeSourceFieldMetadata;
import com.torneno.common.util.ToCamelCaseUtil;
import com.torneno.core.Constants;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.text.plural.PluralizeFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.CodelessDataModelingFieldType;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.KnownRecordType;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.domain.FacetType;
import com.torneno.record.domain.FieldCfg;
import com.torneno.record.domain.RecordLayoutConfig;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.record.domain.RecordTypeEnabledFeatures;
import com.torneno.record.domain.RelatedRecordUserFilterSort;
import com.torneno.record.entities.RecordRelationshipCfg;
import com.torneno.record.entities.RecordSourceCfg;
import com.torneno.record.entities.RecordSourceFieldCfg;
import com.torneno.record.relatedrecords.RelationshipOperator;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.UpdateBehavior;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.record.service.ReplicaSyncPoller;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.datamodel.CreateRelationshipRequest;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeType;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDesignObjectRefDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipType;
import com.torneno.requirementscapture.contracts.objectgeneration.RecordTypeData;
import com.torneno.requirementscapture.contracts.objectgeneration.RecordTypeGenerationResult;
import com.torneno.requirementscapture.contracts.objectgeneration.RecordTypeGenerationService;
import com.torneno.requirementscapture.utils.TextUtils;
import com.torneno.type.cdt.value.CodelessDataModelingColumn;
import com.torneno.type.cdt.value.CodelessDataModelingDto;
import com.torneno.type.cdt.value.DesignerDtoRecordRelationshipCfg;
import com.torneno.type.refs.RecordsReplicaDataType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * Holds only the five injected collaborators, so calls share no mutable state; every lookup map
 * used while building relationships is local to one call of updateWithRelationships.
 */
public class RecordTypeGenerationServiceImpl implements RecordTypeGenerationService {

    /**
     * Used both when an existing record type has no record id field and when no field can be
     * chosen as the facet target in getTargetRtdFieldUuidForFieldCfg.
     */
    public static final String ERROR_MESSAGE_RT_PK_NOT_FOUND = "Unable to retrieve primary key for record type";
    public static final String ERROR_TRYING_TO_QUERY_FOR_EXISTING_RECORD_TYPE = "Error trying to query for existing record type";
    public static final String ERROR_RECORD_TYPE_FIELD_WITH_UUID_NOT_FOUND = "Record Type field with uuid %s not found";
    /**
     * The first placeholder receives the source record type uuid and the second the target: the
     * inbound path passes the existing record type first, the outbound path passes the generated
     * one first.
     */
    public static final String INFO_IGNORING_RELATIONSHIP_CREATION_NON_RDBMS = "Ignoring relationship creation due to non-RDBMS Record Type - from Record Type with UUID %s to Record Type with UUID %s";

    /**
     * Bounds each record type's wait separately; the waits run one after another, so three syncing
     * record types can hold the caller for up to ninety seconds.
     */
    private static final int SYNC_MAX_WAIT_TIME_SECONDS = 30;
    /**
     * SQL column types written as the source field type for these four field types; every other
     * type uses the field type's own value (see getRtdFieldTypeFromCdmFieldType).
     */
    private static final String USERNAME_FIELD_TYPE = "VARCHAR(255)";
    private static final String LONGTEXT_FIELD_TYPE = "VARCHAR(4000)";
    private static final String XLTEXT_FIELD_TYPE = "LONGVARCHAR(65535)";
    private static final String DOCUMENT_FIELD_TYPE = "INTEGER";

    private final transient CodelessDataModelingManager codelessDataModelingManager;
    private final transient RecordTypeDefinitionService recordTypeDefinitionService;
    private final transient DataModelToCodelessDataModelConverter dataModelToCodelessDataModelConverter;
    private final transient RequirementsCaptureService requirementsCaptureService;
    private final transient ReplicaSyncPoller replicaSyncPoller;

    private static final Logger LOG = Logger.getLogger(RecordTypeGenerationServiceImpl.class);

    /**
     * Feature bitmask computed once at class load and assigned unchanged to every record type that
     * generateRecordTypeObject creates.
     */
    private static final long RECORD_TYPE_ENABLED_FEATURES = RecordTypeEnabledFeatures.getBitMask(List.of(
            "recordActionUuids",
            "recordActionReferenceKeys",
            "userFilterUuids",
            "modernExpressionBackedRecord",
            "rtdFieldReferences",
            "combinedRlsAndDefaultFilters",
            "increasedRelatedRecordDataLimit",
            "relatedActionContextFieldDiscovery",
            "discoveryPostProcessing"
    ));

    /**
     * The constructor keeps the passed collaborator references as they are, which is what this
     * suppressed warning concerns.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public RecordTypeGenerationServiceImpl(CodelessDataModelingManager codelessDataModelingManager,
                                           RecordTypeDefinitionService recordTypeDefinitionService,
                                           DataModelToCodelessDataModelConverter dataModelToCodelessDataModelConverter,
                                           RequirementsCaptureService requirementsCaptureService,
                                           ReplicaSyncPoller replicaSyncPoller) {
        this.codelessDataModelingManager = codelessDataModelingManager;
        this.recordTypeDefinitionService = recordTypeDefinitionService;
        this.dataModelToCodelessDataModelConverter = dataModelToCodelessDataModelConverter;
        this.requirementsCaptureService = requirementsCaptureService;
        this.replicaSyncPoller = replicaSyncPoller;
    }

    /**
     * Generates a table and a record type for each entity, links the record types to their entities
     * and adds the relationships between them.
     */
    @Override
    public RecordTypeGenerationResult generateAndLinkRecordTypes(List<ReqCaptureEntityDto> reqCaptureEntityDtos,
                                                                 AppianScriptContext context,
                                                                 String appPrefix,
                                                                 Long rcId,
                                                                 String dataSourceUuid) {

        // Shared accumulator: ids are appended inside the mapping lambda below, then by
        // updateWithRelationships for non-empty update documents, and finally all of them are
        // combined into one document for the result.
        List<Long> sqlDocumentIds = new ArrayList<>();

        // Create a list of RecordTypeData objects
        List<RecordTypeData> recordTypeData = reqCaptureEntityDtos.stream()
            .map(reqCaptureEntityDto -> {

                // Every input entity yields one RecordTypeData, even when generation fails; a
                // failed entry simply has no record type definition and is filtered out by the
                // later steps.
                RecordTypeData rtData = new RecordTypeData();
                rtData.setDataModelEntity(reqCaptureEntityDto);

                // Steps run in a fixed order: convert to a CDM, publish its create DDL, create the
                // record type, record the SQL document id, then link the entity; an exception
                // stops the remaining steps for this entity only.
                try {

                    // Create cdm
                    CodelessDataModelingDto cdmDto = dataModelToCodelessDataModelConverter.convert(reqCaptureEntityDto, dataSourceUuid);
                    // The CDM is stored before the DDL is published, because
                    // updateWithRelationships later reuses this same instance to add relationship
                    // columns.
                    rtData.setCdmDto(cdmDto);

                    // Create cdm tracking record and save sql doc
                    CodelessDataModelingGenerationResult result = generateAndPublishInitialDdl(cdmDto);

                    // Create record type
                    RecordTypeDefinition rtd = generateRecordTypeObject(cdmDto, context, appPrefix);

                    // The document id is recorded only after the record type exists, so an entity
                    // whose record type creation throws contributes no SQL document to the
                    // combined result.
                    sqlDocumentIds.add(result.getSqlDocumentId());

                    rtData.setGeneratedRecordTypeDefinition(rtd);

                    // Uses the uuid of the definition re-read after creation, so the link points
                    // at the stored record type.
                    linkGeneratedRecordTypeToComposerDataModelEntity(
                        rtData.getDataModelEntity(),
                        rtData.getGeneratedRecordTypeDefinition().getUuid()
                    );

                } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
                    // Both catches only log; the entity's RecordTypeData is still returned with
                    // whatever fields were set before the failure.
                    LOG.error("Error trying to query record type", e);
                } catch (Exception e) {
                    LOG.error("Unknown error trying to generate record type", e);
                }

                return rtData;
            }).toList();

        // Update cdm DTO, record type definition with any relationships between entities
        updateWithRelationships(recordTypeData, appPrefix, rcId, sqlDocumentIds);

        // Wait for running syncs and collect id, name and uuid of the generated record types
        List<Map<String, String>> generatedRecordTypes = recordTypeData.stream()
                .filter(rtgResult -> rtgResult.getGeneratedRecordTypeDefinition() != null)
                .map(rtgResult -> {
                    // Runs after updateWithRelationships has finished, so every relationship
                    // update has been submitted before any sync is awaited; only entries with a
                    // generated definition reach this point.
                    RecordTypeDefinition generatedRt = rtgResult.getGeneratedRecordTypeDefinition();

                    // An empty Optional means no sync is tracked for this record type, and it is
                    // reported without waiting.
                    Optional<Future<ReplicaLoadResult>> maybeSyncing = replicaSyncPoller.getFutureForRecordType(generatedRt.getUuid());
                    if (maybeSyncing.isPresent()) {
                        try {
                            Future<ReplicaLoadResult> future = maybeSyncing.get();
                            // A timeout, interrupt or sync failure is only logged, and an interrupt
                            // is kept on the thread. The record type is still reported as generated.
                            future.get(SYNC_MAX_WAIT_TIME_SECONDS, TimeUnit.SECONDS);
                        } catch (InterruptedException | TimeoutException | ExecutionException e) {
                            if (e instanceof InterruptedException) {
                                // Restores the interrupt flag that Future.get cleared, so code
                                // higher up the stack can still see the interrupt.
                                Thread.currentThread().interrupt();
                            }
                            LOG.warn("Exception waiting for record sync job to finish");
                            LOG.warn(e);
                        }
                    }

                    // Map.of rejects null keys and values, so the id, name and uuid of each
                    // reported record type must all be present.
                    return Map.of(
                            "id", generatedRt.getId().toString(),
                            "name", generatedRt.getName(),
                            "uuid", generatedRt.getUuid());
                }).toList();

        // All collected document ids, from initial create DDL and from non-empty update DDL, are
        // merged into one SQL document whose id goes into the result.
        return new RecordTypeGenerationResult(generatedRecordTypes, codelessDataModelingManager.combineSqlDocs(sqlDocumentIds).getSqlDocumentId());
    }

    /**
     * Registers a relationship name keyed by record type uuid: the name minus the app prefix,
     * camel-cased; buildRrCfg later names every relationship targeting that record type with it,
     * and a repeated call overwrites the entry.
     */
    private void collectRelNameForRt(Map<String, String> rtUuidToRelName, RecordTypeDefinition rt, String appPrefix) {
        String rtdName = getNameWithoutPrefix(rt.getName(), appPrefix);
        rtUuidToRelName.put(rt.getUuid(), ToCamelCaseUtil.toCamelCase(rtdName));
    }

    /**
     * Must run after every entity's record type exists, because relationships point at the uuids
     * of other generated record types. It builds lookup maps, then fills each generated definition
     * with relationship and field configs, publishes DDL for added columns, and finally persists
     * both the changed existing record types and the generated ones.
     */
    private void updateWithRelationships(List<RecordTypeData> rtgResults, String appPrefix, Long rcId, List<Long> sqlDocumentIds) {
        // Entries whose generation failed have no record type and are dropped here.
        rtgResults = rtgResults.stream().filter(rtgResult -> rtgResult.getGeneratedRecordTypeDefinition() != null).toList();
        // Entity uuid to record type uuid, covering entities generated in this call and, after the
        // next step, entities already linked to existing record types.
        Map<String, String> entityUuidToRtUuid = new HashMap<>();
        // Record type uuid to relationship name; filled for generated record types here and for
        // existing ones when a relationship first reaches them.
        Map<String, String> rtUuidToRelName = new HashMap<>();
        // Attribute uuid to the uuid of the entity that owns it; used to resolve the record type
        // on the far side of a relationship.
        Map<String, String> attrUuidToEntityUuid = new HashMap<>();
        // Attribute uuid to existing record type uuid; membership in this map alone decides
        // whether a relationship takes the existing-record-type branch.
        Map<String, String> attrUuidToExistingRecordTypeUuid = new HashMap<>();
        // Attribute DTOs of existing entities, looked up by uuid so that buildNewRtField can name
        // a new column after the source attribute.
        Map<String, ReqCaptureEntityAttributeDto> attrUuidToDto = new HashMap<>();

        // Map generated entities and their attributes to record types
        rtgResults.forEach(rtgResult -> {
            // First pass: registers each generated entity, its record type, its relationship name
            // and its attributes before any relationship is built, so forward references between
            // generated entities resolve.
            RecordTypeDefinition rtd = rtgResult.getGeneratedRecordTypeDefinition();
            ReqCaptureEntityDto dmDto = rtgResult.getDataModelEntity();

            entityUuidToRtUuid.put(dmDto.uuid().toString(), rtd.getUuid());
            // Collect generated relation names and store in map
            collectRelNameForRt(rtUuidToRelName, rtd, appPrefix);

            dmDto.attributes().forEach(attr -> attrUuidToEntityUuid.put(attr.uuid().toString(), dmDto.uuid().toString()));
        });

        // Map entities already linked to existing record types
        requirementsCaptureService.getEntities(rcId).stream().filter(entity -> !entityUuidToRtUuid.containsKey(entity.uuid().toString())).filter(entity -> !CollectionUtils.isEmpty(entity.designObjectRefs()))
                .forEach(entity -> {
                    // Considers only entities of this capture that were not generated now and that
                    // carry design object refs; only the first ref yielded is used. The mappings
                    // are written inside the attribute loop, so an entity with no attributes adds
                    // no entity-to-record-type entry.
                    ReqCaptureEntityDesignObjectRefDto designObjectRef = entity.designObjectRefs().stream().findFirst().get();
                    String rtUuid = designObjectRef.designObjectUuid();
                    entity.attributes().forEach(attr -> {
                        attrUuidToExistingRecordTypeUuid.put(attr.uuid().toString(), rtUuid);
                        attrUuidToDto.put(attr.uuid().toString(), attr);
                        entityUuidToRtUuid.put(entity.uuid().toString(), rtUuid);
                        attrUuidToEntityUuid.put(attr.uuid().toString(), entity.uuid().toString());
                    });
                });

        // Caches each loaded existing definition so that several relationships reaching the same
        // record type accumulate on one instance, which is persisted once at the end.
        Map<String, RecordTypeDefinition> uuidToExistingRtdToUpdate = new HashMap<>();
        // Counts how many new columns each existing record type's table needs; an entry appears
        // only when buildNewRtField adds a field.
        Map<String, Integer> rtUuidToNumOfColsToCreate = new HashMap<>();

        // Second pass: for each generated record type, builds relationship configs from its
        // attributes, stores them, and publishes update DDL for any outbound relationships.
        rtgResults.forEach(rtgResult -> {
            RecordTypeDefinition rtd = rtgResult.getGeneratedRecordTypeDefinition();
            ReqCaptureEntityDto reqCaptureEntityDto = rtgResult.getDataModelEntity();
            CodelessDataModelingDto codelessDataModelingDto = rtgResult.getCdmDto();

            // Every relationship config this record type will hold, inbound and outbound alike.
            List<RecordRelationshipCfg> relConfigs = new ArrayList<>();
            // Outbound subset only: these are written into the CDM relationships column and are
            // what triggers update DDL for this table; inbound configs add no column here.
            List<RecordRelationshipCfg> outboundRelConfigs = new ArrayList<>();

            reqCaptureEntityDto.attributes().forEach(attr -> {
                // A failure while handling one attribute is logged and ends that attribute's
                // handling only; configs added to the lists before the failure stay in place.
                try {
                    //Handle document fields
                    if (attr.type().equals(ReqCaptureEntityAttributeType.DOCUMENT)) {
                        // A unique document attribute gives one-to-one, otherwise many-to-one,
                        // toward the built-in documents record type.
                        RelationshipType relationshipType = attr.isUnique() ? RelationshipType.ONE_TO_ONE : RelationshipType.MANY_TO_ONE;
                        RecordRelationshipCfg relCfg = buildDocumentRrCfg(relationshipType, String.valueOf(attr.uuid()));
                        relConfigs.add(relCfg);
                        outboundRelConfigs.add(relCfg);
                        //Handle user fields
                    } else if (attr.type().equals(ReqCaptureEntityAttributeType.USERNAME)) {
                        RelationshipType relationshipType = attr.isUnique() ? RelationshipType.ONE_TO_ONE : RelationshipType.MANY_TO_ONE;
                        String fieldUuid = String.valueOf(attr.uuid());
                        // The generated record fields are expected to carry the attribute's uuid;
                        // when none does, the IllegalStateException is caught by the per-attribute
                        // handler below.
                        String fieldName = rtd.getRecordFields().stream()
                            .filter(field -> field.getUuid().equals(fieldUuid)).findAny()
                            .orElseThrow(() -> new IllegalStateException(String.format(ERROR_RECORD_TYPE_FIELD_WITH_UUID_NOT_FOUND, fieldUuid)))
                            .getFieldName();
                        RecordRelationshipCfg relCfg = buildUserRrCfg(relationshipType, fieldName, fieldUuid, appPrefix);
                        relConfigs.add(relCfg);
                        outboundRelConfigs.add(relCfg);
                    }

                    // Build outbound and inbound relationships of the attribute
                    attr.outboundRelationships().forEach(rel -> {
                        // The target attribute belongs either to an entity linked to an existing
                        // record type or to an entity handled in this call; the two cases build
                        // the relationship differently.
                        String targetAttributeUuid = rel.targetAttributeUuid().toString();
                        boolean isRelationshipWithExistingRecordType = attrUuidToExistingRecordTypeUuid.containsKey(targetAttributeUuid);

                        RecordRelationshipCfg relCfg;
                        if (isRelationshipWithExistingRecordType) {
                            relCfg = buildOutboundRelationshipWithExistingRecordType(
                                    rel, attrUuidToExistingRecordTypeUuid, targetAttributeUuid, rtd,
                                    rtUuidToRelName, appPrefix, uuidToExistingRtdToUpdate
                            );
                        } else {
                            // For a target inside this call, buildRrCfg returns null when the
                            // target attribute or its entity has no mapped record type.
                            relCfg = buildRrCfg(rel, true, entityUuidToRtUuid, attrUuidToEntityUuid, rtUuidToRelName);

                            if (rel.type().equals(ReqCaptureRelationshipType.MANY_TO_ONE)) {
                                // A many-to-one relationship also adds a facet field config to
                                // this record type, so records can be filtered by the related
                                // record type.
                                addFieldCfgForNewlyGeneratedRecordType(appPrefix, rel, attrUuidToEntityUuid, entityUuidToRtUuid, relCfg, rtd);
                            }
                        }
                        if (relCfg != null) {
                            relConfigs.add(relCfg);
                            outboundRelConfigs.add(relCfg);
                        }
                    });

                    // Inbound relationships are seen from this record type's side: buildRrCfg
                    // reverses the direction, and the existing-record-type branch can also add a
                    // column and relationship to the existing record type.
                    attr.inboundRelationships().forEach(rel -> {
                        String sourceAttributeUuid = rel.sourceAttributeUuid().toString();
                        boolean isRelationshipWithExistingRecordType = attrUuidToExistingRecordTypeUuid.containsKey(sourceAttributeUuid);

                        RecordRelationshipCfg relCfg;
                        if (isRelationshipWithExistingRecordType) {
                            relCfg = buildInboundRelationshipWithExistingRecordType(
                                    attr, rel, attrUuidToExistingRecordTypeUuid, sourceAttributeUuid, attrUuidToDto,
                                    rtd, attrUuidToEntityUuid, entityUuidToRtUuid, rtUuidToRelName, appPrefix,
                                    uuidToExistingRtdToUpdate, rtUuidToNumOfColsToCreate
                            );
                        } else {
                            relCfg = buildRrCfg(rel, false, entityUuidToRtUuid, attrUuidToEntityUuid, rtUuidToRelName);
                        }
                        // Inbound configs go only into relConfigs, so they never reach this
                        // table's CDM relationships or its update DDL.
                        if (relCfg != null) {
                            relConfigs.add(relCfg);
                        }
                    });
                } catch (Exception e) {
                    LOG.error(String.format("Failed to build relationships for attribute: %s", attr.name()), e);
                }
            });

            // Set relationship configs
            rtd.setRecordRelationshipCfgs(relConfigs);

            // Convert record relationship configs to dto configs and store in relationships column in CDM table
            List<DesignerDtoRecordRelationshipCfg> dtoRecordRelationshipCfgs = outboundRelConfigs.stream().map(this::buildDtoRrCfg).toList();
            // Replaces the CDM relationships with the outbound configs only, converted to the DTO
            // form.
            codelessDataModelingDto.setRelationships(dtoRecordRelationshipCfgs);

            // Add addition foreign key fields for new relationships (updated sql doc)
            try {
                // Update DDL runs only when this record type has outbound relationships; it passes
                // zero new columns, so any foreign-key columns come from the CDM relationships set
                // above.
                if (!outboundRelConfigs.isEmpty()) {
                    CodelessDataModelingGenerationResult result = generateAndPublishUpdateDdl(codelessDataModelingDto);

                    // The generation result carries a dictionary whose "value" entry is a map; its
                    // "isEmpty" flag reports whether the update produced any SQL.
                    ImmutableDictionary resultValueMap = Type.MAP.castStorage(
                            result.getReturnDictionary().getValue().get("value"),
                            DefaultSession.getDefaultSession()
                    );

                    boolean isDdlUpdateEmpty = Constants.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(resultValueMap.get("isEmpty"), DefaultSession.getDefaultSession()));

                    // Empty update documents are left out, so the combined document holds only the
                    // statements that change something.
                    if (!isDdlUpdateEmpty) {
                        sqlDocumentIds.add(result.getSqlDocumentId());
                    }
                }
            } catch (Exception e) {
                // A failure here is logged and the relationship configs stay on the definition,
                // which is still persisted below.
                LOG.warn("Failed to update database tables with relationships", e);
            }
        });

        // Update existing tables with additional columns needed from record relationships
        rtUuidToNumOfColsToCreate.forEach((uuid, numOfColsToCreate) -> {
            // Runs after every generated record type was handled, because counts for one existing
            // record type can come from several attributes. The CDM is rebuilt from the cached
            // definition, which already holds the fields added by buildNewRtField.
            RecordTypeDefinition rtd = uuidToExistingRtdToUpdate.get(uuid);
            CodelessDataModelingDto cdm = getCdmFromRtd(rtd);

            // Passes the accumulated count, e.g. two new foreign-key fields added to one existing
            // record type yield two columns to create.
            CodelessDataModelingGenerationResult result = generateAndPublishUpdateDdl(cdm, numOfColsToCreate);

            ImmutableDictionary resultValueMap = Type.MAP.castStorage(
                    result.getReturnDictionary().getValue().get("value"),
                    DefaultSession.getDefaultSession()
            );

            boolean isDdlUpdateEmpty = Constants.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(resultValueMap.get("isEmpty"), DefaultSession.getDefaultSession()));

            if (!isDdlUpdateEmpty) {
                sqlDocumentIds.add(result.getSqlDocumentId());
            }
        });

        // Update existing record types with record relationship configs and field configs for many-to-one relationships
        uuidToExistingRtdToUpdate.forEach((uuid, existingRecordType) -> {
            // Existing record types are persisted after their DDL; a failure for one is logged and
            // the others are still saved.
            try {
                recordTypeDefinitionService.update(existingRecordType);
            } catch (Exception e) {
                LOG.warn("Failed to update existing record type definition", e);
            }
        });

        // Update generated record types with new relationship configs
        rtgResults.forEach(rtgResult -> {
            // Generated record types are persisted last, with both relationship configs and the
            // facet field configs added during the second pass.
            try {
                RecordTypeDefinition rtd = rtgResult.getGeneratedRecordTypeDefinition();
                recordTypeDefinitionService.update(rtd);
            } catch (Exception e) {
                LOG.warn("Failed to update record type definition with relationships", e);
            }
        });
    }

    /**
     * Handles a relationship whose source attribute lives on an existing record type and whose
     * target attribute is on the record type being generated. The existing record type gains a
     * foreign-key field if it lacks one, a relationship back to the generated record type and, for
     * many-to-one, a facet field config. The method returns the reverse relationship for the
     * generated record type, or null when the existing record type is not table-backed.
     */
    private RecordRelationshipCfg buildInboundRelationshipWithExistingRecordType(
            ReqCaptureEntityAttributeDto attr, ReqCaptureRelationshipDto rel,
            Map<String, String> attrUuidToExistingRecordTypeUuid, String sourceAttributeUuid,
            Map<String, ReqCaptureEntityAttributeDto> attrUuidToDto, RecordTypeDefinition recordTypeToGenerate,
            Map<String, String> attrUuidToEntityUuid, Map<String, String> entityUuidToRtUuid,
            Map<String, String> rtUuidToRelName, String appPrefix,
            Map<String, RecordTypeDefinition> uuidToExistingRtdToUpdate,
            Map<String, Integer> rtUuidToNumOfColsToCreate) {

        // The existing record type uuid comes from the map built for entities that were not
        // generated in this call.
        String existingRtUuid = attrUuidToExistingRecordTypeUuid.get(sourceAttributeUuid);

        RecordTypeDefinition existingRt;
        // Reusing the cached instance keeps the fields and relationships added by earlier
        // attributes; a fresh load would drop them.
        if (uuidToExistingRtdToUpdate.containsKey(existingRtUuid)) {
            existingRt = uuidToExistingRtdToUpdate.get(existingRtUuid);
        } else {
            try {
                // A lookup failure becomes an IllegalStateException, which the caller's
                // per-attribute handler logs.
                existingRt = recordTypeDefinitionService.getByUuid(attrUuidToExistingRecordTypeUuid.get(sourceAttributeUuid));
            } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
                LOG.error(ERROR_TRYING_TO_QUERY_FOR_EXISTING_RECORD_TYPE);
                throw new IllegalStateException(ERROR_TRYING_TO_QUERY_FOR_EXISTING_RECORD_TYPE);
            }
        }

        // A non-table-backed record type gets no relationship; the caller skips the null, and
        // nothing is cached for it.
        if (!isRecordTypeRdbmsBacked(existingRt)) {
            LOG.info(String.format(INFO_IGNORING_RELATIONSHIP_CREATION_NON_RDBMS, existingRt.getUuid(), recordTypeToGenerate.getUuid()));
            return null;
        }


        // Checks whether the existing record type already has a source field with the source
        // attribute's uuid; if it has, that field is reused, otherwise a field with a new random
        // uuid is added.
        boolean doesUuidAlreadyExistOnRt = existingRt.getSourceConfiguration().getSourceAndCustomFields().stream()
                .anyMatch(field -> field.getUuid().equals(sourceAttributeUuid));

        String sourceRecordTypeFieldUuid = doesUuidAlreadyExistOnRt ? sourceAttributeUuid : UUID.randomUUID().toString();

        // Registers a relationship name for the existing record type so that relationships
        // targeting it are named.
        collectRelNameForRt(rtUuidToRelName, existingRt, appPrefix);

        if (!doesUuidAlreadyExistOnRt) {
            // Add field cfg to matching field on existing record type
            RecordSourceFieldCfg newFieldCfg = buildNewRtField(sourceRecordTypeFieldUuid, attr, sourceAttributeUuid, attrUuidToDto, rel.type());
            // The new field takes its type from the generated side's attribute and its name from
            // the source attribute.
            existingRt.getSourceConfiguration().getSourceAndCustomFields().add(newFieldCfg);
        }

        // Add opposite relationship config to existing record type
        String targetAttrUuid = rel.targetAttributeUuid().toString();

        // From the existing record type's side, many-to-one stays many-to-one because that side
        // holds the foreign key; every other type becomes one-to-one.
        RelationshipType oppositeRelationshipType = rel.type().equals(ReqCaptureRelationshipType.MANY_TO_ONE) ? RelationshipType.MANY_TO_ONE : RelationshipType.ONE_TO_ONE;
        // Runs from the existing record type's foreign-key field to the target attribute's field
        // on the generated record type.
        RecordRelationshipCfg oppositeRelCfg = buildRrCfg(oppositeRelationshipType, sourceRecordTypeFieldUuid, targetAttrUuid, recordTypeToGenerate.getUuid(), rtUuidToRelName);
        existingRt.getRecordRelationshipCfgs().add(oppositeRelCfg);

        if (!doesUuidAlreadyExistOnRt) {
            // Adds one column per newly added field: the first field sets the count to 1, a second
            // field on the same record type raises it to 2.
            if (rtUuidToNumOfColsToCreate.containsKey(existingRtUuid)) {
                rtUuidToNumOfColsToCreate.compute(existingRtUuid, (uuid, numOfCols) -> numOfCols + 1);
            } else {
                rtUuidToNumOfColsToCreate.put(existingRtUuid, 1);
            }
        }

        // If many to one relationship, add field cfg to existing record type
        if (rel.type().equals(ReqCaptureRelationshipType.MANY_TO_ONE)) {
            // The facet field config goes on the existing record type and points at the generated
            // record type through the relationship just built.
            FieldCfg fieldCfg = buildFieldCfg(recordTypeToGenerate, oppositeRelCfg.getUuid(), appPrefix, existingRt);
            existingRt.getFieldCfgs().add(fieldCfg);
        }

        // Caching the record type marks it for the column DDL and persistence steps at the end of
        // updateWithRelationships.
        uuidToExistingRtdToUpdate.put(existingRtUuid, existingRt);

        // Build relationship from newly generated rt to existing rt and return
        String targetEntityUuid = attrUuidToEntityUuid.get(sourceAttributeUuid);
        // The source attribute's entity is the existing one, so this resolves to the existing
        // record type's uuid.
        String targetRtUuid = entityUuidToRtUuid.get(targetEntityUuid);

        // The generated record type sees the many-to-one in reverse as one-to-many; every other
        // type becomes one-to-one.
        RelationshipType relationshipType = rel.type().equals(ReqCaptureRelationshipType.MANY_TO_ONE) ? RelationshipType.ONE_TO_MANY : RelationshipType.ONE_TO_ONE;
        // Runs from the generated record type's field for the target attribute to the existing
        // record type's foreign-key field.
        return buildRrCfg(relationshipType, targetAttrUuid, sourceRecordTypeFieldUuid, targetRtUuid, rtUuidToRelName);
    }

    /**
     * Handles a relationship from an attribute of the record type being generated to an attribute
     * of an existing record type. The returned relationship targets the existing record type's
     * record id field rather than the named target attribute. The existing record type receives
     * the mirrored relationship, and for many-to-one the generated record type also receives a
     * facet field config.
     */
    private RecordRelationshipCfg buildOutboundRelationshipWithExistingRecordType(
            ReqCaptureRelationshipDto rel, Map<String, String> attrUuidToExistingRtUuid,
            String targetAttributeUuid, RecordTypeDefinition recordTypeToGenerate,
            Map<String, String> rtUuidToRelName, String appPrefix,
            Map<String, RecordTypeDefinition> uuidToExistingRtdToUpdate) {

        // Resolved from the target attribute, because here the existing record type is on the far
        // side.
        String existingRtUuid = attrUuidToExistingRtUuid.get(targetAttributeUuid);

        RecordTypeDefinition existingRt;
        if (uuidToExistingRtdToUpdate.containsKey(existingRtUuid)) {
            existingRt = uuidToExistingRtdToUpdate.get(existingRtUuid);
        } else {
            try {
                existingRt = recordTypeDefinitionService.getByUuid(attrUuidToExistingRtUuid.get(targetAttributeUuid));
            } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
                LOG.error(ERROR_TRYING_TO_QUERY_FOR_EXISTING_RECORD_TYPE);
                throw new IllegalStateException(ERROR_TRYING_TO_QUERY_FOR_EXISTING_RECORD_TYPE);
            }
        }

        // The placeholder order here is generated record type first, existing record type second.
        if (!isRecordTypeRdbmsBacked(existingRt)) {
            LOG.info(String.format(INFO_IGNORING_RELATIONSHIP_CREATION_NON_RDBMS, recordTypeToGenerate.getUuid(), existingRt.getUuid()));
            return null;
        }

        // The name must be registered before the relationship below is built, because buildRrCfg
        // takes the relationship name from this map; buildRrCfgFromExistingRt then builds the
        // relationship, which throws when the existing record type has no record id field.
        collectRelNameForRt(rtUuidToRelName, existingRt, appPrefix);

        // Build outbound record relationship config from newly generated rt to existing rt
        RecordRelationshipCfg outboundRelationship = buildRrCfgFromExistingRt(existingRt, rel, rtUuidToRelName);

        // Add relationship config to existing rt (to be persisted)
        RelationshipType existingRtRel = rel.type().equals(ReqCaptureRelationshipType.MANY_TO_ONE) ? RelationshipType.ONE_TO_MANY : RelationshipType.ONE_TO_ONE;
        // Reverses the outbound relationship by swapping its source and target fields, and points
        // it at the generated record type; many-to-one is seen as one-to-many from the existing
        // side.
        RecordRelationshipCfg existingRtRelCfg = buildRrCfg(
                existingRtRel, outboundRelationship.getTargetRecordTypeFieldUuid(),
                outboundRelationship.getSourceRecordTypeFieldUuid(), recordTypeToGenerate.getUuid(), rtUuidToRelName
        );
        existingRt.getRecordRelationshipCfgs().add(existingRtRelCfg);

        uuidToExistingRtdToUpdate.put(existingRtUuid, existingRt);

        // Only many-to-one adds a facet field config, and it goes on the generated record type,
        // the side holding the foreign key.
        if (rel.type().equals(ReqCaptureRelationshipType.MANY_TO_ONE)) {
            // Add new field cfg to newly generated record type
            FieldCfg fieldCfg = buildFieldCfg(existingRt, outboundRelationship.getUuid(), appPrefix, recordTypeToGenerate);
            recordTypeToGenerate.getFieldCfgs().add(fieldCfg);
        }

        return outboundRelationship;
    }

    /**
     * Builds a source field for a new foreign-key column on an existing record type. The field is
     * never the record id and is not a custom field, and it is unique only for one-to-one
     * relationships.
     */
    private RecordSourceFieldCfg buildNewRtField(
            String sourceRecordTypeFieldUuid, ReqCaptureEntityAttributeDto attribute,
            String sourceAttributeUuid, Map<String, ReqCaptureEntityAttributeDto> attrUuidToDto,
            ReqCaptureRelationshipType relationshipType
    ) {
        RecordSourceFieldCfg newFieldCfg = new RecordSourceFieldCfg();
        // Converts by enum constant name, so the attribute type's name must match a
        // CodelessDataModelingFieldType constant or valueOf throws.
        newFieldCfg.setSourceFieldType(CodelessDataModelingFieldType.valueOf(attribute.type().name()).value());
        // The source attribute must be in attrUuidToDto, which holds the attributes of entities
        // linked to existing record types.
        String sourceAttributeName = attrUuidToDto.get(sourceAttributeUuid).name();
        newFieldCfg.setSourceFieldName(sourceAttributeName);
        String sourceAttributeCamelCaseName = ToCamelCaseUtil.toCamelCase(sourceAttributeName);
        newFieldCfg.setFieldName(sourceAttributeCamelCaseName);
        newFieldCfg.setDisplayName(sourceAttributeCamelCaseName);
        newFieldCfg.setIsRecordId(false);
        newFieldCfg.setIsUnique(relationshipType.equals(ReqCaptureRelationshipType.ONE_TO_ONE));
        newFieldCfg.setIsCustomField(false);
        newFieldCfg.setUuid(sourceRecordTypeFieldUuid);
        newFieldCfg.setType(getQNameFromCdmFieldType(CodelessDataModelingFieldType.valueOf(attribute.type().name())));
        return newFieldCfg;
    }

    /**
     * Copies only the uuid, name, source field, target record type, target field and relationship
     * type; the update behaviour and operator are not carried into the DTO.
     */
    private DesignerDtoRecordRelationshipCfg buildDtoRrCfg(RecordRelationshipCfg relConfig) {
        DesignerDtoRecordRelationshipCfg relDto = new DesignerDtoRecordRelationshipCfg();
        relDto.setUuid(relConfig.getUuid());
        relDto.setName(relConfig.getRelationshipName());
        relDto.setSourceRecordTypeFieldUuid(relConfig.getSourceRecordTypeFieldUuid());
        relDto.setTargetRecordTypeUuid(relConfig.getTargetRecordTypeUuid());
        relDto.setTargetRecordTypeFieldUuid(relConfig.getTargetRecordTypeFieldUuid());
        relDto.setRelationshipType(relConfig.getRelationshipType().toString());
        return relDto;
    }

    /**
     * Builds a relationship between attributes from this requirements capture, mapping the capture
     * relationship type to the record one by name. Returns null when the target attribute has no
     * mapped entity or record type.
     */
    private RecordRelationshipCfg buildRrCfg(
            ReqCaptureRelationshipDto rcRelationshipDto, boolean isOutbound,
            Map<String, String> entityUuidToRtUuid, Map<String, String> attrUuidToEntityUuid,
            Map<String, String> rtUuidToRelName
    ) {
        RelationshipType relationshipType = RelationshipType.valueOf(rcRelationshipDto.type().toString());
        String sourceAttrUuid = rcRelationshipDto.sourceAttributeUuid().toString();
        String targetAttrUuid = rcRelationshipDto.targetAttributeUuid().toString();

        // Inbound relationships are turned around: e.g. A.x→B.y many-to-one, seen from B, becomes
        // source y, target x, one-to-many toward A's record type; one-to-one keeps its type.
        if (!isOutbound) {
            relationshipType = (relationshipType == RelationshipType.MANY_TO_ONE) ? RelationshipType.ONE_TO_MANY : relationshipType;
            String inboundSrcAttrUuid = targetAttrUuid;
            targetAttrUuid = sourceAttrUuid;
            sourceAttrUuid = inboundSrcAttrUuid;
        }

        String targetEntityUuid = attrUuidToEntityUuid.get(targetAttrUuid);
        String targetRtUuid = entityUuidToRtUuid.get(targetEntityUuid);

        // Both lookups must succeed, since an unmapped target would give a relationship without a
        // target record type.
        if (targetEntityUuid != null && targetRtUuid != null) {
            return buildRrCfg(relationshipType, sourceAttrUuid, targetAttrUuid, targetRtUuid, rtUuidToRelName);
        }
        return null;
    }

    /**
     * Each call creates a relationship with a new random uuid. The name is whatever
     * rtUuidToRelName holds for the target record type, which is null if that record type was
     * never registered.
     */
    private RecordRelationshipCfg buildRrCfg(RelationshipType relationshipType,
                                             String sourceRecordTypeFieldUuid,
                                             String targetRecordTypeFieldUuid,
                                             String targetRecordTypeUuid,
                                             Map<String, String> rtUuidToRelName) {
        var relCfg = new RecordRelationshipCfg();
        relCfg.setUuid(java.util.UUID.randomUUID().toString());
        relCfg.setRelationshipName(rtUuidToRelName.get(targetRecordTypeUuid));
        relCfg.setRelationshipType(relationshipType);
        relCfg.setSourceRecordTypeFieldUuid(sourceRecordTypeFieldUuid);
        relCfg.setTargetRecordTypeFieldUuid(targetRecordTypeFieldUuid);
        relCfg.setTargetRecordTypeUuid(targetRecordTypeUuid);
        // Computed from the final type and target field, and for one-to-one this may trigger a
        // service lookup of the target record type.
        relCfg.setUpdateBehavior(getUpdateBehavior(relationshipType, targetRecordTypeUuid, targetRecordTypeFieldUuid));
        return relCfg;
    }

    /**
     * Decides the update behaviour from the relationship type and, for one-to-one, from whether
     * the target field is the stored record type's record id.
     */
    private UpdateBehavior getUpdateBehavior(RelationshipType relType, String targetRecordTypeUuid, String targetRecordTypeFieldUuid) {
        // One to many always cascades; one to one cascades unless the target field is the primary key
        if (RelationshipType.ONE_TO_MANY.equals(relType)) {
            // Every relationship type other than one-to-many and one-to-one, including
            // many-to-one, falls through to the non-cascading default at the end.
            return UpdateBehavior.CASCADING;
        }

        if (RelationshipType.ONE_TO_ONE.equals(relType)) {
            boolean isTargetFieldPk = false;
            try {
                var targetRecordType = recordTypeDefinitionService.getByUuid(targetRecordTypeUuid);
                // A target field that cannot be found counts as not the primary key.
                var targetRecordField = targetRecordType.getRecordFields().stream().filter(field -> field.getUuid().equals(targetRecordTypeFieldUuid)).findFirst().orElse(null);
                isTargetFieldPk = targetRecordField != null && targetRecordField.getIsRecordId();
            } catch (Exception e) {
                // A lookup failure is only logged, and the behaviour falls back to cascading.
                LOG.warn("Failed to find record type by uuid while setting cascade behavior");
            }
            return isTargetFieldPk ? UpdateBehavior.NON_CASCADING : UpdateBehavior.CASCADING;
        }
        return UpdateBehavior.NON_CASCADING;
    }

    private RecordRelationshipCfg buildDocumentRrCfg(RelationshipType relationshipType,
                                                     String sourceRecordTypeFieldUuid) {
        var relCfg = new RecordRelationshipCfg();
        relCfg.setUuid(java.util.UUID.randomUUID().toString());
        // Every document relationship gets the same fixed name and targets the built-in documents
        // record type with an equals operator; no update behaviour is set here.
        relCfg.setRelationshipName("documentProperties");
        relCfg.setRelationshipType(relationshipType);
        relCfg.setSourceRecordTypeFieldUuid(sourceRecordTypeFieldUuid);
        relCfg.setTargetRecordTypeFieldUuid("SYSTEM_RECORD_TYPE_DOCUMENT_FIELD_id");
        relCfg.setTargetRecordTypeUuid(KnownRecordType.DOCUMENTS_RECORD_TYPE.getUuid());
        relCfg.setRelationshipOperator(RelationshipOperator.EQUALS);
        return relCfg;
    }

    /**
     * Targets the built-in users record type's username field, and names the relationship after
     * the source field (see buildUserRelationshipName).
     */
    private RecordRelationshipCfg buildUserRrCfg(RelationshipType relationshipType,
                                                 String fieldName,
                                                 String sourceRecordTypeFieldUuid,
                                                 String appPrefix) {
        var relCfg = new RecordRelationshipCfg();
        relCfg.setUuid(java.util.UUID.randomUUID().toString());
        relCfg.setRelationshipName(buildUserRelationshipName(fieldName, appPrefix));
        relCfg.setRelationshipType(relationshipType);
        relCfg.setSourceRecordTypeFieldUuid(sourceRecordTypeFieldUuid);
        relCfg.setTargetRecordTypeFieldUuid("SYSTEM_RECORD_TYPE_USER_FIELD_username");
        relCfg.setTargetRecordTypeUuid(KnownRecordType.USERS_RECORD_TYPE.getUuid());
        return relCfg;
    }

    /**
     * Builds the user relationship name from the field name; e.g. a field name made up entirely of
     * special characters, with app prefix "HR", gives "HRUser".
     */
    private static String buildUserRelationshipName(String fieldName, String appPrefix) {
        // strip all special characters
        String fieldNameWithoutSpecialChars = TextUtils.stripSpecialCharacters(fieldName);
        // Fall back to the app prefix when nothing is left of the field name
        fieldNameWithoutSpecialChars = StringUtils.isBlank(fieldNameWithoutSpecialChars) ?
                appPrefix : fieldNameWithoutSpecialChars;
        // add User to the end
        return fieldNameWithoutSpecialChars + "User";
    }

    /**
     * Targets the first source field marked as record id on the existing record type, and takes
     * the capture relationship type unchanged by name. It throws IllegalStateException when no
     * record id field exists.
     */
    private RecordRelationshipCfg buildRrCfgFromExistingRt(
            RecordTypeDefinition existingRt, ReqCaptureRelationshipDto rel,
            Map<String, String> rtUuidToRelName
    ) {
        RelationshipType relationshipType = RelationshipType.valueOf(rel.type().toString());

        Optional<String> targetRecordTypeFieldUuidOptional = existingRt.getSourceConfiguration().getSourceAndCustomFields().stream()
                .filter(RecordSourceFieldCfg::getIsRecordId)
                .map(RecordSourceFieldCfg::getUuid)
                .findFirst();

        if (targetRecordTypeFieldUuidOptional.isPresent()) {
            String targetRecordTypeFieldUuid = targetRecordTypeFieldUuidOptional.get();
            String sourceRecordTypeFieldUuid = rel.sourceAttributeUuid().toString();
            String targetRecordTypeUuid = existingRt.getUuid();

            return buildRrCfg(relationshipType, sourceRecordTypeFieldUuid, targetRecordTypeFieldUuid, targetRecordTypeUuid, rtUuidToRelName);
        }

        LOG.error(ERROR_MESSAGE_RT_PK_NOT_FOUND);
        throw new IllegalStateException(ERROR_MESSAGE_RT_PK_NOT_FOUND);
    }

    /**
     * Generates create DDL for a new table with an empty list of existing columns, then publishes
     * it. Publishing needs the document id and the expected table name, which are read back from
     * the "value" map of the generation result, and it passes every CDM column as a column to
     * create. The unchanged generation result is returned so that the caller can read the SQL
     * document id.
     */
    private CodelessDataModelingGenerationResult generateAndPublishInitialDdl(CodelessDataModelingDto cdm) {
        Map<String, RecordTypeSourceFieldMetadata> recordTypeSourceFieldMetadataMap = Collections.emptyMap();
        // Create tracking record for sql document
        CodelessDataModelingGenerationResult result = codelessDataModelingManager.generateSql(
                CodelessDataModelingTracingContext.CDM_CREATE,
                cdm, Collections.emptyList(), false,
                null, false, false,
                recordTypeSourceFieldMetadataMap
        );

        var returnDict = result.getReturnDictionary().getValue();
        var resultValue = Type.MAP.castStorage(returnDict.get("value"), DefaultSession.getDefaultSession());

        // The document id is stored as an integer value and is widened to a long for publishSql.
        Long documentId = Type.INTEGER.castStorage(resultValue.get("documentId"), DefaultSession.getDefaultSession()).longValue();
        String expectedTableName = Type.STRING.castStorage(resultValue.get("tableName"), DefaultSession.getDefaultSession());

        codelessDataModelingManager.publishSql(CodelessDataModelingTracingContext.CDM_CREATE,
                cdm.getDatasourceUuid(),
                documentId,
                expectedTableName,
                false,
                cdm.getColumns().size());

        return result;
    }

    /**
     * Update path with no new columns counted; used for generated tables, whose foreign-key
     * columns come from the CDM relationships.
     */
    private CodelessDataModelingGenerationResult generateAndPublishUpdateDdl(CodelessDataModelingDto cdm) {
        return generateAndPublishUpdateDdl(cdm, 0);
    }

    /**
     * Where the create path passes an empty list and no field metadata, this path passes the CDM's
     * own columns and the field metadata of related record types, with a different flag. It then
     * publishes with the given count of columns to create.
     */
    private CodelessDataModelingGenerationResult generateAndPublishUpdateDdl(CodelessDataModelingDto cdm, int numColsToCreate) {
        Map<String, RecordTypeSourceFieldMetadata> recordTypeSourceFieldMetadataMap = RecordGenerateCreateDdlReaction.getRecordTypeSourceFieldMetadataMap(cdm, recordTypeDefinitionService);

        // Create tracking record for sql document
        CodelessDataModelingGenerationResult result = codelessDataModelingManager.generateSql(
                CodelessDataModelingTracingContext.CDM_UPDATE,
                cdm, cdm.getColumns(), false,
                null, false, true,
                recordTypeSourceFieldMetadataMap
        );

        var returnDict = result.getReturnDictionary().getValue();
        var resultValue = Type.MAP.castStorage(returnDict.get("value"), DefaultSession.getDefaultSession());

        Long documentId = Type.INTEGER.castStorage(resultValue.get("documentId"), DefaultSession.getDefaultSession()).longValue();
        String expectedTableName = Type.STRING.castStorage(resultValue.get("tableName"), DefaultSession.getDefaultSession());

        codelessDataModelingManager.publishSql(CodelessDataModelingTracingContext.CDM_UPDATE,
                cdm.getDatasourceUuid(),
                documentId,
                expectedTableName,
                true,
                numColsToCreate);

        return result;
    }

    /**
     * Creates and stores a record type over the CDM's table. Its plural name comes from the
     * pluralize expression function, and the description uses that plural name without the app
     * prefix. The title expression is the record type name as a quoted string literal. The record
     * type is then re-read by id, so the caller gets the stored uuid, id and record fields.
     */
    private RecordTypeDefinition generateRecordTypeObject(CodelessDataModelingDto cdm, AppianScriptContext context, String appPrefix) throws InsufficientPrivilegesException, ObjectNotFoundException {
        RecordTypeDefinition rtd = new RecordTypeDefinition();
        rtd.setName(cdm.getRecordTypeName());

        // pluralize name
        rtd.setPluralName(getPluralizedNameForRecordType(cdm, context));
        // set description
        rtd.setDescription(String.format("Stores data about %s.", getNameWithoutPrefix(rtd.getPluralName(), appPrefix)));

        // Record Type backed by the generated RDBMS table
        rtd.setSourceType(RecordsReplicaDataType.QNAME);
        rtd.setSourceConfiguration(buildSourceConfig(cdm));
        rtd.setEnabledFeatures(RECORD_TYPE_ENABLED_FEATURES);
        rtd.setTitleExpr("\"" + cdm.getRecordTypeName() + "\"");
        rtd.setLayoutType(RecordLayoutConfig.GRID);

        // create returns only the new id; the follow-up get supplies the full stored definition.
        Long id = recordTypeDefinitionService.create(rtd);
        return recordTypeDefinitionService.get(id);
    }

    /**
     * Strips the prefix by a plain startsWith with no word-boundary check, then trims; e.g. "HR
     * Tasks" with prefix "HR" gives "Tasks", and an empty prefix just trims the name.
     */
    private static String getNameWithoutPrefix(String name, String appPrefix) {
        if (name.startsWith(appPrefix)) {
            return name.substring(appPrefix.length()).trim();
        }
        return name.trim();
    }

    /**
     * Rewrites the persisted entity with the given entity's attributes and a single design object
     * ref to the new record type, replacing any earlier refs. The relationships are then saved
     * again from the copy read before the update.
     */
    private void linkGeneratedRecordTypeToComposerDataModelEntity(ReqCaptureEntityDto dataModelEntity, String rtUuid) {
        ReqCaptureEntityDesignObjectRefDto designObjectRefDto = new ReqCaptureEntityDesignObjectRefDto(
            rtUuid, Type.RECORD_TYPE_ID.getQNameAsString()
        );

        // The rebuilt attributes carry only uuid, name, type, primary-key, unique and sort-order
        // values, with no relationships.
        Set<ReqCaptureEntityAttributeDto> attributeDtos = dataModelEntity.attributes()
            .stream().map(attr -> new ReqCaptureEntityAttributeDto(
                attr.uuid(),
                attr.name(),
                attr.type(),
                attr.isPrimaryKey(),
                attr.isUnique(),
                attr.sortOrder()
            )).collect(Collectors.toSet());

        // Read before the update so that its attributes still hold the outbound relationships that
        // resaveRelationship recreates afterwards.
        ReqCaptureEntityDto persistedEntityDto = requirementsCaptureService.getEntity(dataModelEntity.uuid().toString());

        ReqCaptureEntityDto updatedEntityDto = new ReqCaptureEntityDto(persistedEntityDto.uuid(),
                persistedEntityDto.name(),
                attributeDtos,
                Set.of(designObjectRefDto));

        requirementsCaptureService.updateEntity(updatedEntityDto);
        resaveRelationship(persistedEntityDto);
    }

    /**
     * Recreates at most one outbound relationship per attribute, the first one the collection
     * yields; attributes without outbound relationships are skipped.
     */
    private void resaveRelationship(ReqCaptureEntityDto dataModelEntity) {
        dataModelEntity.attributes()
            .stream()
            .map(attribute -> {
                if (CollectionUtils.isEmpty(attribute.outboundRelationships())){
                    return null;
                }
                ReqCaptureRelationshipDto relationshipDto = attribute.outboundRelationships().stream().findFirst().get();

                return new CreateRelationshipRequest(relationshipDto.sourceAttributeUuid(), relationshipDto.targetAttributeUuid(), relationshipDto.type());
            }).filter(Objects::nonNull)
            .forEachOrdered(requirementsCaptureService::createRelationship);
    }

    /**
     * The source uuid has the form "table@datasource", e.g. table "TASKS" on datasource "ds1"
     * gives "TASKS@ds1"; getCdmFromRtd splits on "@" to recover both parts.
     */
    private RecordSourceCfg buildSourceConfig(CodelessDataModelingDto cdm) {
        RecordSourceCfg recordSourceCfg = new RecordSourceCfg();
        recordSourceCfg.setSourceType(RecordSourceType.RDBMS_TABLE);
        recordSourceCfg.setSourceUuid(String.format("%s@%s", cdm.getTableName(), cdm.getDatasourceUuid()));
        recordSourceCfg.setFriendlyName(cdm.getRecordTypeName());
        recordSourceCfg.setUuid(UUID.randomUUID().toString());
        recordSourceCfg.setSourceAndCustomFields(buildSourceFields(cdm));
        return recordSourceCfg;
    }

    private List<RecordSourceFieldCfg> buildSourceFields(CodelessDataModelingDto cdm) {
        return cdm.getColumns().stream().map(col -> buildSourceField(cdm, col)).toList();
    }

    /**
     * A column becomes the record id exactly when its uuid equals the CDM's primary-key column
     * uuid; extra-large text columns also get the XL_TEXT subtype.
     */
    private RecordSourceFieldCfg buildSourceField(CodelessDataModelingDto cdm, CodelessDataModelingColumn col) {
        RecordSourceFieldCfg recordSourceFieldCfg = new RecordSourceFieldCfg();
        recordSourceFieldCfg.setSourceFieldType(getRtdFieldTypeFromCdmFieldType(col.getFieldType()));
        recordSourceFieldCfg.setSourceFieldName(col.getColumnName());
        recordSourceFieldCfg.setFieldName(col.getRecordFieldName());
        recordSourceFieldCfg.setDisplayName(col.getRecordFieldName());
        recordSourceFieldCfg.setIsRecordId(col.getUuid().equals(cdm.getPkColumnUuid()));
        recordSourceFieldCfg.setIsUnique(col.isIsUnique());
        recordSourceFieldCfg.setIsCustomField(false);
        recordSourceFieldCfg.setUuid(col.getUuid());
        recordSourceFieldCfg.setType(getQNameFromCdmFieldType(col.getFieldType()));

        if (col.getFieldType().equals(CodelessDataModelingFieldType.XL_TEXT)) {
            recordSourceFieldCfg.setSubType(RecordFieldSubtype.XL_TEXT);
        }

        return recordSourceFieldCfg;
    }

    /**
     * Loads the stored target record type of a many-to-one relationship between record types
     * generated in this call. It adds to the source record type a facet field config that points
     * at that target through the relationship.
     */
    private void addFieldCfgForNewlyGeneratedRecordType(
        String appPrefix, ReqCaptureRelationshipDto rel, Map<String, String> attrUuidToEntityUuid,
        Map<String, String> entityUuidToRtUuid, RecordRelationshipCfg relCfg, RecordTypeDefinition rtd
    ) {
        String targetEntityUuid = attrUuidToEntityUuid.get(rel.targetAttributeUuid().toString());
        RecordTypeDefinition targetRtd;
        try {
            targetRtd = recordTypeDefinitionService.getByUuid(entityUuidToRtUuid.get(targetEntityUuid));
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            // Checked lookup failures are wrapped so that the per-attribute handler in
            // updateWithRelationships catches and logs them.
            throw new RuntimeException(e);
        }
        FieldCfg fieldCfg = buildFieldCfg(targetRtd, relCfg.getUuid(), appPrefix, rtd);
        rtd.getFieldCfgs().add(fieldCfg);
    }

    /**
     * Builds a facet field config on sourceRtd whose source reference is the relationship uuid and
     * the target display field uuid joined by "/", e.g. "r1/f2". The facet label is the target
     * record type name without the app prefix, as a quoted literal.
     */
    private FieldCfg buildFieldCfg(RecordTypeDefinition targetRtd, String relUuid, String appPrefix, RecordTypeDefinition sourceRtd) {
        var targetRtdFieldUuid = getTargetRtdFieldUuidForFieldCfg(targetRtd);
        FieldCfg fieldCfg = new FieldCfg();
        fieldCfg.setName(targetRtd.getName());
        fieldCfg.setSortOrderIndex(0);
        fieldCfg.setFacetOrderIndex(0);
        fieldCfg.setSourceRef(String.format("%s/%s", relUuid, targetRtdFieldUuid));
        fieldCfg.setDescription("");
        fieldCfg.setRecordType(sourceRtd);
        fieldCfg.setFacetOptions(new ArrayList<>());
        fieldCfg.setSortable(false);
        fieldCfg.setSearchable(false);
        fieldCfg.setFacet(true);
        fieldCfg.setFacetType(FacetType.CUSTOM_BUCKETS_CLOSED);
        fieldCfg.setAllowMultipleSelections(true);
        fieldCfg.setExclusiveFacet(true);
        fieldCfg.setFacetLabelExpr(String.format("\"%s\"", removeAppPrefix(targetRtd.getName(), appPrefix)));
        fieldCfg.setFacetExpr(null);
        fieldCfg.setDefaultOptionExpr("");
        fieldCfg.setFacetData(null);
        fieldCfg.setVisibilityExpr("");
        fieldCfg.setUuid(UUID.randomUUID().toString());
        fieldCfg.setRelatedRecordFieldUuid(String.format("%s/%s", relUuid, targetRtdFieldUuid));
        fieldCfg.setRelatedRecordUserFilterSort(RelatedRecordUserFilterSort.ASCENDING);
        return fieldCfg;
    }

    /**
     * Scans the source fields in order and returns the first non-record-id field of the TEXT type
     * as soon as it is met. Only when no such field exists does it return the record id field, or
     * throw if there is none. E.g. [id(PK), name(TEXT)] gives name's uuid, and [id(PK),
     * count(INTEGER)] gives id's uuid.
     */
    private String getTargetRtdFieldUuidForFieldCfg(RecordTypeDefinition rtd) {
        RecordSourceFieldCfg primaryKeyField = null;

        for (RecordSourceFieldCfg field : rtd.getSourceConfiguration().getSourceAndCustomFields()) {
            if (field.getIsRecordId()) {
                primaryKeyField = field;
            } else if (field.getType().equals(getQNameFromCdmFieldType(CodelessDataModelingFieldType.TEXT))) {
                return field.getUuid();
            }
        }

        if (primaryKeyField != null) {
            return primaryKeyField.getUuid();
        }

        LOG.error(ERROR_MESSAGE_RT_PK_NOT_FOUND);
        throw new IllegalStateException(ERROR_MESSAGE_RT_PK_NOT_FOUND);
    }

    /**
     * Evaluates the pluralize expression function on the record type name in the caller's script
     * context, then casts the returned value back to a string.
     */
    private String getPluralizedNameForRecordType(CodelessDataModelingDto cdm, AppianScriptContext context) {
        return Type.STRING.castStorage(
            new PluralizeFunction().eval(
                null,
                new Value[]{Type.STRING.valueOf(cdm.getRecordTypeName())},
                context
            ),
            context
        );
    }

    /**
     * Only these four field types get a fixed SQL column type; all others use the enum's own
     * value.
     */
    private String getRtdFieldTypeFromCdmFieldType(CodelessDataModelingFieldType cdmFieldType) {
        return switch (cdmFieldType) {
            case USERNAME -> USERNAME_FIELD_TYPE;
            case LONG_TEXT -> LONGTEXT_FIELD_TYPE;
            case XL_TEXT -> XLTEXT_FIELD_TYPE;
            case DOCUMENT -> DOCUMENT_FIELD_TYPE;
            default -> cdmFieldType.value();
        };
    }

    /**
     * Three field types are mapped to fixed type ids, and all others go through the XSD service's
     * datatype lookup; the result is the type's qualified name string.
     */
    private String getQNameFromCdmFieldType(CodelessDataModelingFieldType cdmFieldType) {
        Type<?> type;
        if(cdmFieldType.equals(CodelessDataModelingFieldType.DATETIME)) {
            type = Type.getType(9);
        } else if(cdmFieldType.equals(CodelessDataModelingFieldType.USERNAME)) {
            type = Type.getType(4);
        } else if(cdmFieldType.equals(CodelessDataModelingFieldType.DOCUMENT)) {
            type = Type.getType(13);
        } else {
            long appianTypeLong = CodelessDataModelingXsdService.getDatatypeTypeFromRecordFieldType(cdmFieldType);
            type = Type.getType(appianTypeLong);
        }
        return type.getQNameAsString();
    }

    /**
     * Rebuilds a CDM from an existing record type: datasource and table come from the
     * "table@datasource" source uuid, and every source field becomes a column marked as not
     * existing. The primary key is whichever field is the record id, and the relationships come
     * from all of the record type's relationship configs.
     */
    private CodelessDataModelingDto getCdmFromRtd(RecordTypeDefinition rtd) {
        CodelessDataModelingDto cdm = new CodelessDataModelingDto();
        String[] rtdSourceUuidParts = rtd.getSourceConfiguration().getSourceUuid().split("@");
        // Index 1 exists only when the source uuid contains "@"; otherwise indexing the split
        // result throws.
        cdm.setDatasourceUuid(rtdSourceUuidParts[1]);
        cdm.setTableName(rtdSourceUuidParts[0]);
        cdm.setRecordTypeName(rtd.getName());
        List<DesignerDtoRecordRelationshipCfg> relationships = rtd.getRecordRelationshipCfgs().stream().map(this::buildDtoRrCfg).toList();
        cdm.setRelationships(relationships);

        List<CodelessDataModelingColumn> columns = rtd.getSourceConfiguration().getSourceAndCustomFields().stream().map(cfg -> {
            CodelessDataModelingColumn column = new CodelessDataModelingColumn();
            column.setUuid(cfg.getUuid());
            column.setFieldType(getCdmFieldTypeFromQName(cfg.getType()));
            column.setRecordFieldName(cfg.getFieldName());
            column.setColumnName(cfg.getSourceFieldName());
            column.setIsUnique(cfg.getIsUnique());
            column.setIsExisting(false);

            if (cfg.getIsRecordId()) {
                cdm.setPkColumnUuid(cfg.getUuid());
            }
            return column;
        }).toList();
        cdm.setColumns(columns);

        return cdm;
    }

    /**
     * Goes from a qualified type name to the capture attribute type, and from there to the
     * codeless data model field type.
     */
    private CodelessDataModelingFieldType getCdmFieldTypeFromQName(String qName) {
        ReqCaptureEntityAttributeType composerType = ReqCaptureEntityAttributeType.valueFromQName(qName);
        return ReqCaptureEntityAttributeType.asCodelessDataModelingFieldType(composerType);
    }

    private boolean isRecordTypeRdbmsBacked(RecordTypeDefinition rtd) {
        RecordSourceCfg sourceCfg = rtd.getSourceConfiguration();
        // A missing source configuration counts as not table-backed, so relationships to such
        // record types are skipped.
        return sourceCfg != null && sourceCfg.getSourceType().equals(RecordSourceType.RDBMS_TABLE);
    }

    /**
     * Unlike getNameWithoutPrefix, this does not trim, and it returns null for a null name; e.g.
     * "HR Tasks" with prefix "HR" gives "Tasks", while "HRTasks" is returned unchanged.
     */
    private String removeAppPrefix(String recordTypeName, String appPrefix){
        if (recordTypeName == null) {
            return null;
        }
        // The app prefix should be the entire app, not just a segment of it, so the next char should be a space.
        if (recordTypeName.startsWith(appPrefix + " ")) {
            return recordTypeName.substring(appPrefix.length() + 1);
        }
        return recordTypeName;
    }

}
