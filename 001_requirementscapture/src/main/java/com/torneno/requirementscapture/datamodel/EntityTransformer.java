/*
 * Converts requirements-capture entity DTOs into nested dictionary values and back again. The
 * outbound path runs from transformEntitiesToDictionaries through entityToDict to the attribute,
 * relationship and design object ref converters. Each converter builds an ImmutableDictionary from
 * one of the static key lists and a value list given in the same order. The inbound path starts at
 * dictToEntity and walks the same nested shape through dictToAttribute, dictToRelationship and
 * dictToDesignObjectRef. The class holds no state besides the constant key lists, so one instance
 * can be reused and its methods called in any order.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeType;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDesignObjectRefDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Transforms requirements-capture-contracts DTOs to Appian Functions-supported dictionaries and vice versa
 */
public class EntityTransformer {
    /**
     * Entity fields
     */
    private static final String KEY_ID                              = "id";
    private static final String KEY_NAME                            = "name";
    private static final String KEY_ENTITY_ATTRIBUTES               = "attributes";
    private static final String KEY_ENTITY_DESIGN_OBJECT_REFS       = "designObjectRefs";

    /**
     * Entity attribute fields
     */
    private static final String KEY_ATTRIBUTE_TYPE                  = "type";
    private static final String KEY_ATTRIBUTE_PK                    = "isPrimaryKey";
    private static final String KEY_ATTRIBUTE_UNIQUE                = "isUnique";
    private static final String KEY_ATTRIBUTE_OUTBOUND_RELATIONSHIPS= "outboundRelationships";
    private static final String KEY_ATTRIBUTE_INBOUND_RELATIONSHIPS = "inboundRelationships";
    private static final String KEY_ATTRIBUTE_SORT_ORDER            = "sortOrder";

    /**
     * Relationship fields
     */
    private static final String KEY_RELATIONSHIP_SOURCE_ATTRIBUTE_ID = "sourceAttributeId";
    private static final String KEY_RELATIONSHIP_TARGET_ATTRIBUTE_ID = "targetAttributeId";
    private static final String KEY_RELATIONSHIP_TYPE                = "type";

    /**
     * Entity Design Object Ref fields
     */
    private static final String KEY_DO_REF_UUID                      = "designObjectUuid";
    private static final String KEY_DO_REF_TYPEQNAME                 = "designObjectTypeQname";

    /**
     * Requirements Capture Entity Dictionary keys
     */
    private static final List<String> ENTITY_KEYS = List.of(
        KEY_ID,
        KEY_NAME,
        KEY_ENTITY_ATTRIBUTES,
        KEY_ENTITY_DESIGN_OBJECT_REFS
    );

    /**
     * Requirements Capture Entity Attribute Dictionary keys
     */
    private static final List<String> ATTRIBUTE_KEYS = List.of(
        KEY_ID,
        KEY_NAME,
        KEY_ATTRIBUTE_TYPE,
        KEY_ATTRIBUTE_PK,
        KEY_ATTRIBUTE_UNIQUE,
        KEY_ATTRIBUTE_OUTBOUND_RELATIONSHIPS,
        KEY_ATTRIBUTE_INBOUND_RELATIONSHIPS,
        KEY_ATTRIBUTE_SORT_ORDER
    );

    /**
     * Requirements Capture Relationship Dictionary keys
     */
    private static final List<String> RELATIONSHIP_KEYS = List.of(
        KEY_ID,
        KEY_RELATIONSHIP_SOURCE_ATTRIBUTE_ID,
        KEY_RELATIONSHIP_TARGET_ATTRIBUTE_ID,
        KEY_RELATIONSHIP_TYPE
    );

    /**
     * Requirements Capture Design Object Ref keys
     */
    private static final List<String> DESIGN_OBJECT_REF_KEYS = List.of(
        KEY_DO_REF_UUID,
        KEY_DO_REF_TYPEQNAME
    );

    /**
     * Returns one dictionary per entity, in the order of the input list, wrapped as a list-of-map
     * value. An empty list gives an empty list value.
     */
    public Value<ImmutableDictionary[]> transformEntitiesToDictionaries(List<ReqCaptureEntityDto> entities) {
        // transform each entity to a dictionary
        ImmutableDictionary[] dictionaries = entities
            .stream()
                .map(this::entityToDict)
                    .toList()
                        .toArray(new ImmutableDictionary[0]);

        // return as a list of dictionary values
        return Type.LIST_OF_MAP.valueOf(dictionaries);
    }

    /**
     * Builds the four-entry entity dictionary. A null entity uuid becomes a null string value
     * rather than text, so dictToEntity reads it back as a null uuid through parseUuidOrNull. A
     * null attribute set or design-ref set becomes an empty list through the helpers, never a null
     * entry.
     */
    public ImmutableDictionary entityToDict(ReqCaptureEntityDto entity) {
        // if entity UUID is null return a null string
        Value<String> uuid;
        if (entity.uuid() == null)
            uuid = Type.STRING.getNull();
        else
            uuid = Type.STRING.valueOf(entity.uuid().toString());

        // entity name
        Value<String> name = Type.STRING.valueOf(entity.name());

        // entity attributes
        Value<ImmutableDictionary[]> attributes = transformAttributes(entity.attributes());

        // entity design object refs
        Value<ImmutableDictionary[]> designObjectRefs = transformDesignObjectRefs(entity.designObjectRefs());

        // return resulting ID, name, attributes, and design object refs
        List<Value> values = List.of(uuid, name, attributes, designObjectRefs);
        return new ImmutableDictionary(ENTITY_KEYS, values);
    }

    /**
     * Rebuilds an entity DTO from a dictionary shaped like entityToDict's output. The id goes
     * through parseUuidOrNull, so a null or unparsable id yields a null uuid instead of an
     * exception. withRels is passed on to every attribute; when it is false, attributes come back
     * with null relationship sets rather than empty ones.
     */
    public ReqCaptureEntityDto dictToEntity(ImmutableDictionary dict, boolean withRels) {
        var uuid = parseUuidOrNull(dict.get(KEY_ID));
        var name = dict.get(KEY_NAME).toString();

        // Both nested lists are unwrapped through Devariant and cast to dictionary arrays, so the
        // stored entries must be lists of maps such as transformAttributes and
        // transformDesignObjectRefs produce. Each attribute's array index becomes its sortOrder
        // because collecting into a set drops list order.
        final ImmutableDictionary[] attributesDicts =
                (ImmutableDictionary[]) Devariant.devariant(dict.get(KEY_ENTITY_ATTRIBUTES)).getValue();
        final ImmutableDictionary[] designObjectRefDicts =
                (ImmutableDictionary[]) Devariant.devariant(dict.get(KEY_ENTITY_DESIGN_OBJECT_REFS)).getValue();

        // update the ordering of attributes according to their array position
        Set<ReqCaptureEntityAttributeDto> attributes = IntStream
                .range(0, attributesDicts.length)
                    .mapToObj(i -> dictToAttribute(attributesDicts[i], i, withRels))
                        .collect(Collectors.toSet());

        // Design object refs carry no ordering field, so the resulting set keeps no order from the
        // array.
        Set<ReqCaptureEntityDesignObjectRefDto> designObjectRefs = Arrays.stream(designObjectRefDicts)
                .map(this::dictToDesignObjectRef).collect(Collectors.toSet());

        return new ReqCaptureEntityDto(uuid, name, attributes, designObjectRefs);
    }

    /**
     * Emits attributes sorted ascending by sortOrder, so list position agrees with sortOrder;
     * dictToAttribute depends on that position. A null set gives an empty list value. Attributes
     * with equal sortOrder keep whatever order the set's stream yields.
     */
    private Value<ImmutableDictionary[]> transformAttributes(Set<ReqCaptureEntityAttributeDto> attributes) {
        if (attributes == null) {
            return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]);
        }

        ImmutableDictionary[] dictionaries = attributes.stream().sorted(Comparator.comparingInt(ReqCaptureEntityAttributeDto::sortOrder))
                                                       .map(this::attributeToDict)
                                                       .toArray(ImmutableDictionary[]::new);
        return Type.LIST_OF_MAP.valueOf(dictionaries);
    }

    /**
     * Builds the eight-entry attribute dictionary in ATTRIBUTE_KEYS order. As in entityToDict, a
     * null uuid becomes a null string value. The type is written with toString and read back
     * through ReqCaptureEntityAttributeType.valueOf, so the written text must be a name valueOf
     * accepts.
     */
    private ImmutableDictionary attributeToDict(ReqCaptureEntityAttributeDto attribute) {
        // if attribute UUID is null return a null string
        Value<String> id;
        if (attribute.uuid() == null) {
            id = Type.STRING.getNull();
        } else {
            id = Type.STRING.valueOf(attribute.uuid().toString());
        }

        Value<String> name = Type.STRING.valueOf(attribute.name());
        Value<String> type = Type.STRING.valueOf(attribute.type().toString());

        // Flags are stored as the integer-typed Value.TRUE and Value.FALSE constants;
        // dictToAttribute reads them back with booleanValue.
        Value<Integer> isPrimaryKey = attribute.isPrimaryKey() ? Value.TRUE : Value.FALSE;
        Value<Integer> isUnique = attribute.isUnique() ? Value.TRUE : Value.FALSE;

        // Both relationship directions are always written; a null set becomes an empty list.
        Value<ImmutableDictionary[]> outboundRelationships = transformRelationships(attribute.outboundRelationships());
        Value<ImmutableDictionary[]> inboundRelationships = transformRelationships(attribute.inboundRelationships());

        Value<Integer> sortOrder = Type.INTEGER.valueOf(attribute.sortOrder());

        List<Value> values = List.of(id, name, type, isPrimaryKey, isUnique, outboundRelationships, inboundRelationships, sortOrder);

        return new ImmutableDictionary(ATTRIBUTE_KEYS, values);
    }

    /**
     * sortOrder is the caller's array index, not the dictionary's sortOrder entry. Attributes
     * written with sortOrder 5, 2 and 9 are emitted in order 2, 5, 9 and read back as 0, 1 and 2.
     * When withRels is false the relationship entries are not read at all and both sets stay null.
     */
    private ReqCaptureEntityAttributeDto dictToAttribute(ImmutableDictionary dict, int sortOrder, boolean withRels) {
        var uuid = parseUuidOrNull(dict.get(KEY_ID));
        var name = dict.get(KEY_NAME).toString();
        // The stored type text must match a name ReqCaptureEntityAttributeType.valueOf accepts.
        var type = ReqCaptureEntityAttributeType.valueOf(dict.get(KEY_ATTRIBUTE_TYPE).toString());
        var isPrimaryKey = dict.get(KEY_ATTRIBUTE_PK).booleanValue();
        var isUnique = dict.get(KEY_ATTRIBUTE_UNIQUE).booleanValue();

        Set<ReqCaptureRelationshipDto> outbounds = null;
        Set<ReqCaptureRelationshipDto> inbounds = null;
        if (withRels) {
            var outboundsDicts =
                    (ImmutableDictionary[]) Devariant.devariant(dict.get(KEY_ATTRIBUTE_OUTBOUND_RELATIONSHIPS)).getValue();
            var inboundDicts =
                    (ImmutableDictionary[]) Devariant.devariant(dict.get(KEY_ATTRIBUTE_INBOUND_RELATIONSHIPS)).getValue();

            outbounds = Arrays.stream(outboundsDicts).map(this::dictToRelationship).collect(Collectors.toSet());
            inbounds = Arrays.stream(inboundDicts).map(this::dictToRelationship).collect(Collectors.toSet());
        }

        return new ReqCaptureEntityAttributeDto(uuid, name, type, isPrimaryKey, isUnique,
                outbounds, inbounds, sortOrder);

    }

    /**
     * Converts design object refs in set iteration order; a null set gives an empty list value.
     */
    private Value<ImmutableDictionary[]> transformDesignObjectRefs(Set<ReqCaptureEntityDesignObjectRefDto> designObjectRefDtos) {
        if (designObjectRefDtos == null) {
            return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]);
        }
        ImmutableDictionary[] dictionaries = designObjectRefDtos.stream()
                .map(this::designObjectRefToDict)
                .toList()
                .toArray(new ImmutableDictionary[0]);

        return Type.LIST_OF_MAP.valueOf(dictionaries);
    }

    /**
     * Both fields are written as plain strings, and dictToDesignObjectRef reads them back as
     * strings, so the uuid here is never parsed in either direction.
     */
    private ImmutableDictionary designObjectRefToDict(ReqCaptureEntityDesignObjectRefDto designObjectRefDto) {
        Value<String> uuid = Type.STRING.valueOf(designObjectRefDto.designObjectUuid());
        Value<String> typeQname = Type.STRING.valueOf(designObjectRefDto.designObjectTypeQname());
        return new ImmutableDictionary(DESIGN_OBJECT_REF_KEYS, List.of(uuid, typeQname));
    }

    private ReqCaptureEntityDesignObjectRefDto dictToDesignObjectRef(ImmutableDictionary dict) {
        var uuid = dict.get(KEY_DO_REF_UUID).toString();
        var typeQname = dict.get(KEY_DO_REF_TYPEQNAME).toString();
        return new ReqCaptureEntityDesignObjectRefDto(uuid, typeQname);
    }

    /**
     * Converts relationships in set iteration order; a null set gives an empty list value rather
     * than a null entry.
     */
    private Value<ImmutableDictionary[]> transformRelationships(Set<ReqCaptureRelationshipDto> relationships) {
        if (relationships == null) {
            return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]);
        }

        ImmutableDictionary[] dictionaries = relationships.stream().map(this::relationshipToDict)
                .toList()
                .toArray(new ImmutableDictionary[0]);

        return Type.LIST_OF_MAP.valueOf(dictionaries);
    }


    /**
     * Unlike entity and attribute ids, the relationship id goes through String.valueOf, so a null
     * id is written as the text "null" rather than a null value. Source and target ids are
     * converted with toString and must be non-null.
     */
    private ImmutableDictionary relationshipToDict(ReqCaptureRelationshipDto relationship) {
        Value<String> uuid = Type.STRING.valueOf(String.valueOf(relationship.uuid()));
        Value<String> sourceAttributeUuid = Type.STRING.valueOf(relationship.sourceAttributeUuid().toString());
        Value<String> targetAttributeUuid = Type.STRING.valueOf(relationship.targetAttributeUuid().toString());

        Value<String> type = Type.STRING.valueOf(relationship.type().toString());

        List<Value> values = List.of(uuid, sourceAttributeUuid, targetAttributeUuid, type);
        return new ImmutableDictionary(RELATIONSHIP_KEYS, values);
    }

    /**
     * Each of the three ids is parsed with UUID.fromString, without the null fallback of
     * parseUuidOrNull, so every id entry must hold valid uuid text. The type text must be a name
     * ReqCaptureRelationshipType.valueOf accepts.
     */
    private ReqCaptureRelationshipDto dictToRelationship(ImmutableDictionary relationshipDict) {
        return new ReqCaptureRelationshipDto(
                UUID.fromString(relationshipDict.get(KEY_ID).toString()),
                UUID.fromString(relationshipDict.get(KEY_RELATIONSHIP_SOURCE_ATTRIBUTE_ID).toString()),
                UUID.fromString(relationshipDict.get(KEY_RELATIONSHIP_TARGET_ATTRIBUTE_ID).toString()),
                ReqCaptureRelationshipType.valueOf(relationshipDict.get(KEY_RELATIONSHIP_TYPE).toString())
        );
    }

    /**
     * Returns null both for a null value and for text that UUID.fromString rejects, so a malformed
     * entity or attribute id is treated like a missing one instead of failing the whole
     * conversion.
     */
    private UUID parseUuidOrNull(Value maybeUuid) {
        if (maybeUuid.isNull())
            return null;
        try {
            return UUID.fromString(maybeUuid.toString());
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }
}
