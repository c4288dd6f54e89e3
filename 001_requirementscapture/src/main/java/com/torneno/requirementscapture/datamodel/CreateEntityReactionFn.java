/*
 * Reaction function that turns one entity dictionary into a persisted data-model entity for the
 * requirements capture of a given application. It converts each attribute dictionary into an
 * attribute DTO and each design-object reference into a reference DTO, then sends them to the
 * service in one create request. Relationships are created only after that, because their source
 * attribute UUIDs come from the persisted entity. After that, the data model's last-modified
 * timestamp is updated. The persisted entity is returned as a dictionary.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.datamodel.CreateEntityRequest;
import com.torneno.requirementscapture.contracts.datamodel.CreateRelationshipRequest;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeType;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDesignObjectRefDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Reaction function that creates a data model entity and all of its attributes. The attributes will also contain the information needed
 * to create the relationships between entities.
 */
@SuppressFBWarnings({"EI_EXPOSE_REP2", "SE_NO_SERIALVERSIONID"})
public class CreateEntityReactionFn implements ContextDependentReactionFunction {

    // Registry key returned by getKey, so the reaction is looked up under this name.
    public static final String FN_NAME = "requirements_dataModel_createEntityReaction";
    // Keys read from each attribute dictionary, both when building attribute DTOs and when
    // building relationship requests.
    public static final String ATTRIBUTE_KEY_IS_PRIMARY_KEY = "isPrimaryKey";
    public static final String ATTRIBUTE_KEY_IS_UNIQUE = "isUnique";
    public static final String ATTRIBUTE_KEY_SORT_ORDER = "sortOrder";
    public static final String ATTRIBUTE_KEY_NAME= "name";
    public static final String ATTRIBUTE_KEY_OUTBOUND_RELATIONSHIPS = "outboundRelationships";
    public static final String ATTRIBUTE_KEY_TYPE = "type";
    public static final String ATTRIBUTE_VALUE_INTEGER = "INTEGER";
    public static final String ATTRIBUTE_VALUE_TEXT = "TEXT";

    // Keys read from the top-level entity dictionary passed as the second argument.
    public static final String ENTITY_KEY_ATTRIBUTES = "attributes";
    public static final String ENTITY_KEY_DESIGN_OBJECT_REFS = "designObjectRefs";
    public static final String ENTITY_KEY_NAME = "name";

    // Key inside an attribute's outboundRelationships dictionary; its value must be a string that
    // UUID.fromString accepts.
    public static final String RELATIONSHIP_KEY_TARGET_ATTRIBUTE_ID = "targetAttributeId";
    public static final String RELATIONSHIP_KEY_TYPE = "type";
    public static final String RELATIONSHIP_VALUE_ONE_TO_ONE = "ONE_TO_ONE";


    // Keys of each design-object reference dictionary; their values are turned into strings with
    // toString.
    public static final String DESIGN_REF_DO_UUID = "designObjectUuid";
    public static final String DESIGN_REF_QNAME = "designObjectTypeQname";

    // Service used for the capture lookup, entity creation, relationship creation and the
    // timestamp update.
    private final transient RequirementsCaptureService rcs;
    public CreateEntityReactionFn( final RequirementsCaptureService rcs) {
        this.rcs = rcs;
    }

    @Override
    public String getKey() {
        return FN_NAME;
    }

    @Override
    public Value activate(Value[] value, AppianScriptContext appianScriptContext) {

        // Exactly two arguments: the application UUID and the entity dictionary.
        ParameterCountException.check(value, 2,2);
        String appUuid = Type.STRING.castStorage(value[0], appianScriptContext);
        ImmutableDictionary entityDict = Type.MAP.castStorage(value[1], appianScriptContext);

        // A missing capture aborts before anything is created, so no partial entity is left
        // behind.
        RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
        if (rc == null) {
            throw new IllegalStateException("Requirements capture does not exist");
        }
        Long rcId = rc.getId();
        String entityName = Type.STRING.castStorage(entityDict.get(ENTITY_KEY_NAME), appianScriptContext);
        ImmutableDictionary[] attributeDicts = Type.LIST_OF_MAP
                .castStorage(entityDict.get(ENTITY_KEY_ATTRIBUTES), appianScriptContext);

        // The sort order is the attribute's position in the input list, so the third attribute
        // gets sortOrder 2; the position survives inside the DTO even though the Set has no order.
        Set<ReqCaptureEntityAttributeDto> attributeDtos = IntStream.range(0, attributeDicts.length)
                .mapToObj(i -> getAttributeDto(attributeDicts[i], i, appianScriptContext))
                .collect(Collectors.toSet());

        // A missing designObjectRefs key gives an empty array, and so an empty reference set,
        // instead of a cast of null.
        ImmutableDictionary[] designObjectRefDicts =
                entityDict.get(ENTITY_KEY_DESIGN_OBJECT_REFS) == null?  new ImmutableDictionary[0]:
                Type.LIST_OF_MAP.castStorage(entityDict.get(ENTITY_KEY_DESIGN_OBJECT_REFS), appianScriptContext);

        Set<ReqCaptureEntityDesignObjectRefDto> designObjectRefDtos = Arrays.stream(designObjectRefDicts)
                .map(this::dictToDesignObjectRefDto)
                .collect(Collectors.toSet());

        CreateEntityRequest createEntityRequest = new CreateEntityRequest(entityName,
                attributeDtos,
                designObjectRefDtos, rcId);
        // create entity and attributes
        ReqCaptureEntityDto persistedEntity = rcs.createEntity(createEntityRequest);
        // now create relationships, once all attributes of this entity exist
        setUpAndCreateRelationships(persistedEntity, attributeDicts, rcs, appianScriptContext);
        // Reached only when the entity and every relationship were created; an exception in any
        // earlier step skips the timestamp update.
        rcs.updateDataModelLastModifiedTs(rc);
        // The persisted entity, not the input, is returned, so the result carries the identifiers
        // the service assigned.
        return  Type.MAP.valueOf(new EntityTransformer().entityToDict(persistedEntity));

    }

    // Builds one attribute DTO. The type string is trimmed and then resolved with Enum.valueOf, so
    // " TEXT " works but an unknown name throws IllegalArgumentException. Each boolean flag is set
    // only when the cast value equals Constants.BOOLEAN_TRUE; any other result leaves it false.
    private ReqCaptureEntityAttributeDto getAttributeDto(ImmutableDictionary dict, int sortOrder,
                                                         AppianScriptContext appianScriptContext) {
        String attributeName = Type.STRING.castStorage(dict.get(ATTRIBUTE_KEY_NAME), appianScriptContext);
        ReqCaptureEntityAttributeType type = ReqCaptureEntityAttributeType
                .valueOf(Type.STRING.castStorage(dict.get(ATTRIBUTE_KEY_TYPE), appianScriptContext).trim());
        boolean isPrimaryKey = Constants.BOOLEAN_TRUE
                .equals(Type.BOOLEAN.castStorage(dict.get(ATTRIBUTE_KEY_IS_PRIMARY_KEY), appianScriptContext));
        boolean isUnique = Constants.BOOLEAN_TRUE
                .equals(Type.BOOLEAN.castStorage(dict.get(ATTRIBUTE_KEY_IS_UNIQUE), appianScriptContext));

        return new ReqCaptureEntityAttributeDto(attributeName, type, isPrimaryKey, isUnique, sortOrder);
    }

    // Copies the two reference fields as strings through toString, without casting them through
    // the script context.
    private ReqCaptureEntityDesignObjectRefDto dictToDesignObjectRefDto(ImmutableDictionary dict) {
        String uuid = dict.get(DESIGN_REF_DO_UUID).toString();
        String typeQname = dict.get(DESIGN_REF_QNAME).toString();
        return new ReqCaptureEntityDesignObjectRefDto(uuid, typeQname);
    }

    // Builds a trimmed-name to UUID map from the persisted attributes. It then turns each input
    // attribute dictionary into at most one relationship request. Dictionaries without an outbound
    // relationship yield null and are filtered out. The remaining requests are sent to the service
    // one by one, in input order.
    public static void setUpAndCreateRelationships(ReqCaptureEntityDto persistedEntity, ImmutableDictionary[] attributeDicts, RequirementsCaptureService rcs, AppianScriptContext appianScriptContext) {
        // Names are stored as given and looked up trimmed, so the keys are trimmed too.
        // Collectors.toMap throws IllegalStateException if two persisted attributes share a name.
        Map<String, UUID> attributeNameToUuidMap = persistedEntity.attributes()
                .stream()
                .collect(Collectors.toMap(attribute -> attribute.name().trim(), ReqCaptureEntityAttributeDto::uuid));

        // forEachOrdered keeps the calls in the same order as the attribute list, even if the
        // stream were parallel.
        Arrays.stream(attributeDicts)
                .map(dict -> getRelationshipRequest(dict, attributeNameToUuidMap, appianScriptContext))
                .filter(Objects::nonNull)
                .forEachOrdered(rcs::createRelationship);
    }

    // Returns null when the attribute has no outboundRelationships value or it casts to a null or
    // empty map. Otherwise, the source is the persisted attribute with the same trimmed name, and
    // the target is parsed from targetAttributeId.
    private static CreateRelationshipRequest getRelationshipRequest(ImmutableDictionary dict,
                                                                    Map<String, UUID> attributeNameToUuidMap,
                                                                    AppianScriptContext appianScriptContext) {
        // Checked raw before casting so an absent key ends here, without a cast of null.
        Value outboundRelationshipValue = dict.get(ATTRIBUTE_KEY_OUTBOUND_RELATIONSHIPS);
        if (outboundRelationshipValue == null) {
            return null;
        }
        ImmutableDictionary outboundRelationshipDict =
                Type.MAP.castStorage(outboundRelationshipValue, appianScriptContext);
        if (outboundRelationshipDict == null || outboundRelationshipDict.isEmpty()) {
            return null;
        }

        // Trimmed to match the map keys: an input name " orderId " finds the persisted attribute
        // keyed "orderId".
        String attributeName = Type.STRING.castStorage(dict.get(ATTRIBUTE_KEY_NAME), appianScriptContext).trim();
        // source attribute should already exist
        UUID sourceAttributeUuid = attributeNameToUuidMap.get(attributeName);
        // we expect the target attribute to already exist
        UUID targetAttributeUuid =  UUID.fromString(Type.STRING.castStorage(
                        outboundRelationshipDict.get(RELATIONSHIP_KEY_TARGET_ATTRIBUTE_ID), appianScriptContext));
        // Read as a raw Value, not cast like in getAttributeDto, so absence and null have to be
        // tested explicitly below.
        Value isUnique = dict.get(ATTRIBUTE_KEY_IS_UNIQUE);
        final ReqCaptureRelationshipType type;
        // The type follows the source attribute's isUnique flag: true gives ONE_TO_ONE, while a
        // missing, null or false flag gives MANY_TO_ONE.
        if (isUnique == null || isUnique.isNull() || !isUnique.booleanValue()) {
            type = ReqCaptureRelationshipType.MANY_TO_ONE;
        } else {
            type = ReqCaptureRelationshipType.ONE_TO_ONE;
        }
        // Malformed target IDs never get here, because UUID.fromString above throws
        // IllegalArgumentException first.
        return new CreateRelationshipRequest(sourceAttributeUuid, targetAttributeUuid, type);

    }
}
