/*
 * Turns a YAML data model of tables, columns and relationships into entity DTOs whose attributes
 * are linked by relationship DTOs. A conversion parses the YAML, then runs four passes that share
 * the per-instance entityNameToDataMap. The passes collect each table's column names, mark join
 * columns of one-to-one relationships as unique, build entities and attributes with UUIDs, and
 * attach relationships to the attributes they connect. Each pass reads what the earlier ones
 * stored, so their order is fixed. Every entity also gets five tracking attributes, and callers
 * can pass name-to-UUID maps so repeated conversions reuse the same identifiers.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeType;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipType;
import com.torneno.requirementscapture.datamodel.dto.ColumnDefinition;
import com.torneno.requirementscapture.datamodel.dto.EntityMetadata;
import com.torneno.requirementscapture.datamodel.dto.RecommendedDataModelDefinition;
import com.torneno.requirementscapture.datamodel.dto.RelationshipDefinition;
import com.torneno.requirementscapture.datamodel.dto.TableDefinition;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class RecommendedDataModelProcessor {

    /**
     * Upper-case names of the tracking attributes. processEntities upper-cases each column name
     * before checking it here, so a column such as created_on is dropped in favour of the shared
     * CREATED_ON attribute.
     */
    static final Set<String> COMMON_TRACKING_ATTRIBUTE_NAMES;
    /**
     * Templates without UUIDs for the five tracking attributes, with sort orders 1 to 5.
     * addCommonAttributes copies them into new DTOs that carry a UUID and a shifted sort order.
     * Set.of gives an immutable set with no fixed iteration order.
     */
    public static final Set<ReqCaptureEntityAttributeDto> COMMON_TRACKING_ATTRIBUTES;

    static {
        String createdByStr = "CREATED_BY";
        String createdOnStr = "CREATED_ON";
        String modifiedByStr = "MODIFIED_BY";
        String modifiedOnStr = "MODIFIED_ON";
        String isActiveStr = "IS_ACTIVE";

        int createdBySortOrder = 1;
        int createdOnSortOrder = 2;
        int modifiedBySortOrder = 3;
        int modifiedOnSortOrder = 4;
        int isActiveSortOrder = 5;

        COMMON_TRACKING_ATTRIBUTE_NAMES = Set.of(
                createdByStr,
                createdOnStr,
                modifiedByStr,
                modifiedOnStr,
                isActiveStr);

        ReqCaptureEntityAttributeDto createdByAttr = new ReqCaptureEntityAttributeDto(
                createdByStr,
                ReqCaptureEntityAttributeType.USERNAME,
                false,
                false,
                createdBySortOrder);

        ReqCaptureEntityAttributeDto createdOnAttr = new ReqCaptureEntityAttributeDto(
                createdOnStr,
                ReqCaptureEntityAttributeType.DATETIME,
                false,
                false,
                createdOnSortOrder);

        ReqCaptureEntityAttributeDto modifiedByAttr = new ReqCaptureEntityAttributeDto(
                modifiedByStr,
                ReqCaptureEntityAttributeType.USERNAME,
                false,
                false,
                modifiedBySortOrder);

        ReqCaptureEntityAttributeDto modifiedOnAttr = new ReqCaptureEntityAttributeDto(
                modifiedOnStr,
                ReqCaptureEntityAttributeType.DATETIME,
                false,
                false,
                modifiedOnSortOrder);

        ReqCaptureEntityAttributeDto isActiveAttr = new ReqCaptureEntityAttributeDto(
                isActiveStr,
                ReqCaptureEntityAttributeType.BOOLEAN,
                false,
                false,
                isActiveSortOrder);

        COMMON_TRACKING_ATTRIBUTES = Set.of(
                createdByAttr,
                createdOnAttr,
                modifiedByAttr,
                modifiedOnAttr,
                isActiveAttr);
    }

    /**
     * Parsed again on every conversion call; no parsed model is kept between calls.
     */
    private final String yamlStr;
    /**
     * Per-table metadata keyed by table name, filled step by step during a conversion: column
     * names first, then unique join columns, then attribute UUIDs and the primary key UUID. It
     * belongs to the instance and is reused if a conversion runs more than once.
     */
    private final Map<String, EntityMetadata> entityNameToDataMap = new HashMap<>();
    private static final Logger LOG = Logger.getLogger(RecommendedDataModelProcessor.class);

    public RecommendedDataModelProcessor(String yamlStr) {
        this.yamlStr = yamlStr;
    }

    /**
     * Passes fresh maps, so every entity and attribute gets a new random UUID.
     */
    public List<ReqCaptureEntityDto> convertToReqCaptureEntityDtos() {
        return convertToReqCaptureEntityDtos(new HashMap<>(), new HashMap<>());
    }

    /**
     * The two maps are keyed by table name and by table name directly followed by attribute name.
     * Existing entries supply the UUIDs, and missing ones are added with random UUIDs, so a caller
     * can keep identifiers stable across runs by passing the same maps again.
     */
    public List<ReqCaptureEntityDto> convertToReqCaptureEntityDtos(
            Map<String, String> entityNameToUuid,
            Map<String, String> entAttrNameToUuid) {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        RecommendedDataModelDefinition rdmDef;
        try {
            // Any parse or mapping failure is logged with the full YAML and rethrown as
            // IllegalStateException without the cause.
            rdmDef = mapper.readValue(yamlStr, RecommendedDataModelDefinition.class);
        } catch (JsonProcessingException e) {
            String errorMessage = "Invalid data model YAML";
            LOG.error(errorMessage + ": " + yamlStr);
            throw new IllegalStateException(errorMessage);
        }
        // Order matters: uniqueness needs the collected column names, createAttribute reads the
        // unique set, and relationships need the UUIDs recorded by processEntities.
        collectAttributeNames(rdmDef);
        determineUniqueAttributesExcludingPrimaryKeys(rdmDef);

        final List<ReqCaptureEntityDto> entities = new ArrayList<>();
        // Shared by the last two steps: every attribute DTO keyed by its UUID string, so
        // relationships can be attached to attributes by UUID.
        Map<String, ReqCaptureEntityAttributeDto> attrUuidToDto = new HashMap<>();
        processEntities(rdmDef, entities, entityNameToUuid, entAttrNameToUuid, attrUuidToDto);
        processRelationships(rdmDef, attrUuidToDto);

        return entities;
    }

    /**
     * Collects all attribute names of the tables of the given data model.
     * 
     * Initial step to collect metadata on the given RDM to aid in processing.
     */
    private void collectAttributeNames(RecommendedDataModelDefinition rdmDef) {
        for (Entry<String, TableDefinition> tableEntry : rdmDef.getTables().entrySet()) {
            String tableName = tableEntry.getKey();
            // Copied into a new set. Names keep their original case, so later lookups by join
            // column are case-sensitive.
            Set<String> attributeNames = new HashSet<>(tableEntry.getValue().getColumns().keySet());
            EntityMetadata entityMetadata = new EntityMetadata(null, null, new HashSet<>(), attributeNames);
            entityNameToDataMap.put(tableName, entityMetadata);
        }
    }

    /**
     * Determines whether any attributes of the given data model should be marked as unique. Currently, we only
     * consider the determination of whether non-primary key attributes should be treated as unique because of
     * one-to-one relationships. Primary keys are treated as unique separately.
     */
    private void determineUniqueAttributesExcludingPrimaryKeys(RecommendedDataModelDefinition rdmDef) {
        for (var relDef : rdmDef.getRelationships()) {
            String sourceTable = relDef.getTable();
            String targetTable = relDef.getWith();
            String joinColumn = relDef.getVia();
            // A "has" value other than "one" or "many" (in any case) is skipped here, as
            // processRelationships skips it.
            ReqCaptureRelationshipType type;
            try {
                type = determineRelationshipType(relDef.getHas());
            } catch (IllegalArgumentException e) {
                continue;
            }

            // Example: 'user has one profile via profile_id', with profile_id only in user, marks
            // user.profile_id unique. If both tables have the column, both are marked.
            if (type.equals(ReqCaptureRelationshipType.ONE_TO_ONE)) {
                boolean inTargetTable = entityNameToDataMap.containsKey(targetTable)
                    && entityNameToDataMap.get(targetTable).attributeNames.contains(joinColumn);
                boolean inSourceTable = entityNameToDataMap.containsKey(sourceTable)
                        && entityNameToDataMap.get(sourceTable).attributeNames.contains(joinColumn);

                if (inTargetTable) {
                    entityNameToDataMap.get(targetTable).nonPkUniqueAttributes.add(joinColumn);
                }

                if (inSourceTable) {
                    entityNameToDataMap.get(sourceTable).nonPkUniqueAttributes.add(joinColumn);
                }
            }
        }
    }

    private void processEntities(
            RecommendedDataModelDefinition rdmDef,
            List<ReqCaptureEntityDto> entities,
            Map<String, String> entityNameToUuid,
            Map<String, String> entAttrNameToUuid,
            Map<String, ReqCaptureEntityAttributeDto> attrUuidToDto) {
        for (Entry<String, TableDefinition> tableEntry : rdmDef.getTables().entrySet()) {
            String tableName = tableEntry.getKey();
            TableDefinition tableDefinition = tableEntry.getValue();
            Set<ReqCaptureEntityAttributeDto> attributes = new HashSet<>();

            int sortOrder = 0;
            // sortOrder counts only kept columns, starting at 0, in the order the column map
            // yields them.
            for (Entry<String, ColumnDefinition> col : tableDefinition.getColumns().entrySet()) {
                String colName = col.getKey();
                // Example: columns id, name and Created_On keep id and name with sort orders 0 and
                // 1. Created_On is replaced by the shared CREATED_ON.
                if (!COMMON_TRACKING_ATTRIBUTE_NAMES.contains(colName.toUpperCase())) {
                    ColumnDefinition colDef = col.getValue();
                    attributes.add(createAttribute(entAttrNameToUuid, tableName, colName, colDef, sortOrder));
                    sortOrder++;
                }
            }
            // Returns a new set with the five tracking attributes numbered after the kept columns.
            attributes = addCommonAttributes(tableName, entAttrNameToUuid, attributes);

            // The entity UUID comes from the caller's map when present; otherwise a random one is
            // generated and stored there.
            String uuid = entityNameToUuid.computeIfAbsent(tableName, key -> UUID.randomUUID().toString());
            ReqCaptureEntityDto entity = new ReqCaptureEntityDto(
                    UUID.fromString(uuid),
                    tableName,
                    attributes,
                    new HashSet<>());
            entities.add(entity);

            // Includes the tracking attributes, under their upper-case names, so they can also
            // serve as join columns.
            Map<String, UUID> tableAttributeIds = new HashMap<>();
            entity.attributes()
                    .forEach(attr -> processAttribute(
                            attr,
                            tableAttributeIds,
                            tableName,
                            attrUuidToDto));

            // processRelationships reads this map, so it must be set for every table before that
            // step runs.
            entityNameToDataMap.get(tableName).attributeNameToUuidMap = tableAttributeIds;
        }
    }

    private void processRelationships(
            RecommendedDataModelDefinition rdmDef,
            Map<String, ReqCaptureEntityAttributeDto> attrUuidToDto) {
        for (var relDef : rdmDef.getRelationships()) {
            String sourceTable = relDef.getTable();
            String targetTable = relDef.getWith();
            String joinColumn = relDef.getVia();

            ReqCaptureRelationshipType type;
            try {
                type = determineRelationshipType(relDef.getHas());
            } catch (IllegalArgumentException e) {
                continue;
            }
            try {
                // A relationship is only built when both tables exist and the join column is in at
                // least one of them; otherwise it is skipped without a log entry.
                boolean targetTableExists = entityNameToDataMap.containsKey(targetTable);
                boolean sourceTableExists = entityNameToDataMap.containsKey(sourceTable);

                if (targetTableExists && sourceTableExists) {
                    boolean inTargetTable = entityNameToDataMap.get(targetTable).attributeNameToUuidMap
                            .containsKey(joinColumn);
                    boolean inSourceTable = entityNameToDataMap.get(sourceTable).attributeNameToUuidMap
                            .containsKey(joinColumn);

                    if (inTargetTable || inSourceTable) {
                        // Before the swap, the source side is the source table's primary key in
                        // three cases: when the type is one-to-many, when the join column is not
                        // in the source table, or for a self relationship. In all other cases it
                        // is the source's join column. Example: 'customer has many order via
                        // customer_id' gives customer's key here and order.customer_id below.
                        UUID sourceAttributeUuid = ReqCaptureRelationshipType.ONE_TO_MANY.equals(type)
                                || !inSourceTable
                                || sourceTable.equals(targetTable)
                                        ? entityNameToDataMap.get(sourceTable).primaryAttributeUuid
                                        : entityNameToDataMap.get(sourceTable).attributeNameToUuidMap.get(joinColumn);
                        // The target side is the target's primary key only for a one-to-one whose
                        // join column is absent from the target; in every other case the target's
                        // join column is looked up.
                        UUID targetAttributeUuid = ReqCaptureRelationshipType.ONE_TO_ONE.equals(type) && !inTargetTable
                                ? entityNameToDataMap.get(targetTable).primaryAttributeUuid
                                : entityNameToDataMap.get(targetTable).attributeNameToUuidMap.get(joinColumn);

                        // ONE_TO_MANY relationships are represented as MANY_TO_ONE.
                        if (type.equals(ReqCaptureRelationshipType.ONE_TO_MANY)) {
                            type = ReqCaptureRelationshipType.MANY_TO_ONE;
                        }

                        // Reverse the order of the source and target attributes.
                        UUID tmp = sourceAttributeUuid;
                        // After the swap, the customer example becomes source order.customer_id
                        // and target customer's key, with type MANY_TO_ONE.
                        sourceAttributeUuid = targetAttributeUuid;
                        targetAttributeUuid = tmp;

                        ReqCaptureRelationshipDto rel = new ReqCaptureRelationshipDto(
                                UUID.randomUUID(),
                                sourceAttributeUuid,
                                targetAttributeUuid,
                                type);

                        attrUuidToDto.get(sourceAttributeUuid.toString()).withOrRelationship(rel);
                        attrUuidToDto.get(targetAttributeUuid.toString()).withIrRelationship(rel);
                    }
                }
            } catch (Exception e) {
                // Any exception while resolving or attaching one relationship is logged as a
                // warning. That relationship is dropped and the loop continues with the next one.
                LOG.warn(e);
            }
        }
    }

    /**
     * Adds a set of common attributes useful for tracking data creation and changes to a given set of attributes.
     */
    public static Set<ReqCaptureEntityAttributeDto> addCommonAttributes(Set<ReqCaptureEntityAttributeDto> attributes) {
        // Uses an empty table name and a throwaway map, so the tracking attributes always get new
        // random UUIDs.
        return addCommonAttributes("", new HashMap<>(), attributes);
    }

    /**
     * Sort orders continue after the given attributes. With 3 attributes numbered 0 to 2,
     * CREATED_BY gets 1 + 3 - 1 = 3 and IS_ACTIVE gets 5 + 3 - 1 = 7; with no attributes they run
     * from 0 to 4. The input set is not changed; a new set holding both is returned.
     */
    public static Set<ReqCaptureEntityAttributeDto> addCommonAttributes(
            String tableName,
            Map<String, String> entAttrNameToUuid,
            Set<ReqCaptureEntityAttributeDto> attributes) {
        Stream<ReqCaptureEntityAttributeDto> commonAttrsStream = COMMON_TRACKING_ATTRIBUTES
                .stream()
                .map(attr -> {
                    // The key is the table name directly followed by the attribute name, e.g.
                    // orderCREATED_BY, the same scheme createAttribute uses for columns.
                    String entAttrName = tableName + attr.name();
                    String uuid = entAttrNameToUuid.computeIfAbsent(entAttrName, key -> UUID.randomUUID().toString());
                    return new ReqCaptureEntityAttributeDto(
                            UUID.fromString(uuid),
                            attr.name(),
                            attr.type(),
                            attr.isPrimaryKey(),
                            attr.isUnique(),
                            null,
                            null,
                            attr.sortOrder() + attributes.size() - 1);
                });

        return Stream.concat(attributes.stream(), commonAttrsStream)
                .collect(Collectors.toSet());
    }

    /**
     * Records one built attribute in three places: the table's primary key UUID when it is a key,
     * the per-table name-to-UUID map, and the shared UUID-to-DTO map. With several primary key
     * columns, the last one iterated wins.
     */
    private void processAttribute(
            ReqCaptureEntityAttributeDto attr,
            Map<String, UUID> tableAttributeIds,
            String tableName,
            Map<String, ReqCaptureEntityAttributeDto> attrUuidToDto) {
        if (attr.isPrimaryKey()) {
            entityNameToDataMap.get(tableName).primaryAttributeUuid = attr.uuid();
        }
        tableAttributeIds.put(attr.name(), attr.uuid());
        attrUuidToDto.put(attr.uuid().toString(), attr);
    }

    /**
     * Matches case-insensitively: 'one' gives ONE_TO_ONE and 'many' gives ONE_TO_MANY. Anything
     * else throws IllegalArgumentException, which both relationship passes catch to skip the
     * entry.
     */
    private ReqCaptureRelationshipType determineRelationshipType(String type) {
        ReqCaptureRelationshipType relationshipType;
        switch (type.toLowerCase()) {
            case "one":
                relationshipType = ReqCaptureRelationshipType.ONE_TO_ONE;
                break;
            case "many":
                relationshipType = ReqCaptureRelationshipType.ONE_TO_MANY;
                break;
            default:
                throw new IllegalArgumentException("Invalid relationship type");
        }
        return relationshipType;
    }

    /**
     * Type, key flag and uniqueness come from the column definition and from the unique set built
     * earlier. The UUID is reused from entAttrNameToUuid under table name plus column name, or
     * generated and stored there.
     */
    private ReqCaptureEntityAttributeDto createAttribute(
            Map<String, String> entAttrNameToUuid,
            String tableName,
            String colName,
            ColumnDefinition colDef,
            int sortOrder) {
        ReqCaptureEntityAttributeType type = safeAttributeType(colDef.getType().toUpperCase());
        boolean isPrimaryKey = isPrimaryKey(colDef);
        boolean isUnique = isUnique(colName, tableName, isPrimaryKey);

        String entAttrName = tableName + colName;
        String uuid = entAttrNameToUuid.computeIfAbsent(entAttrName, key -> UUID.randomUUID().toString());
        return new ReqCaptureEntityAttributeDto(
                UUID.fromString(uuid),
                colName,
                type,
                isPrimaryKey,
                isUnique,
                null,
                null,
                sortOrder);
    }

    private boolean isPrimaryKey(ColumnDefinition colDef) {
        // Any constraint equal to 'primary key' ignoring case, such as 'PRIMARY KEY', makes the
        // column a key.
        return colDef.getConstraints().stream().anyMatch(constraint -> "primary key".equalsIgnoreCase(constraint));
    }

    /**
     * Keys are always unique. Other columns are unique only when a one-to-one relationship named
     * them as join column, compared with exact case.
     */
    private boolean isUnique(String colName, String tableName, boolean isPrimaryKey) {
        if (isPrimaryKey) {
            return true;
        }

        if (entityNameToDataMap.containsKey(tableName)) {
            return entityNameToDataMap.get(tableName).nonPkUniqueAttributes.contains(colName);
        }

        return false;
    }

    /**
     * Receives an upper-cased name that must equal an enum constant exactly; a type with no
     * matching constant becomes TEXT.
     */
    private ReqCaptureEntityAttributeType safeAttributeType(String type) {
        try {
            return Enum.valueOf(ReqCaptureEntityAttributeType.class, type);
        } catch (IllegalArgumentException e) {
            return ReqCaptureEntityAttributeType.TEXT;
        }
    }

}
