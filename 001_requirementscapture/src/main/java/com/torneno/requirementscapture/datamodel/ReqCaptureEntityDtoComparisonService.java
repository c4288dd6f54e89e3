/*
 * Compares a current entity list with an updated one by entity name and builds one diff dictionary
 * per entity. Each dictionary has the keys name, type, removedFields, unchangedFields and
 * addedFields, and its type is New, Existing or Removed. When both lists are non-empty, updated
 * entities come first in their own order, followed by current entities whose names are absent from
 * the updated list. Fields are compared as sets of attribute names, so order and duplicates are
 * ignored and the field arrays have no fixed order.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ReqCaptureEntityDtoComparisonService {
    /**
     * Every dictionary pairs these keys by position with its List.of values, so both must keep the
     * same order.
     */
    static final List<String> ENTITY_DIFF_KEYS = List.of("name", "type", "removedFields", "unchangedFields", "addedFields");
    static final String EXISTING = "Existing";
    static final String REMOVED = "Removed";
    static final String NEW = "New";

    public ImmutableDictionary[] compareEntityLists(
            List<ReqCaptureEntityDto> currentEntities,
            List<ReqCaptureEntityDto> updatedEntities) {

        // Both lists empty gives an empty array rather than null.
        if (currentEntities.isEmpty() && updatedEntities.isEmpty()) {
            return new ImmutableDictionary[0];
        }

        // With nothing current, every updated entity is New, and all of its fields are listed as
        // added.
        if (currentEntities.isEmpty()) {
            return updatedEntities.stream()
                    .map(entity -> new ImmutableDictionary(
                            ENTITY_DIFF_KEYS,
                            List.of(
                                    Type.STRING.valueOf(entity.name()),
                                    Type.STRING.valueOf(NEW),
                                    Type.LIST_OF_STRING.valueOf(new String[0]),
                                    Type.LIST_OF_STRING.valueOf(new String[0]),
                                    Type.LIST_OF_STRING.valueOf(extractFieldNames(entity).toArray(String[]::new))
                            )
                    ))
                    .toArray(ImmutableDictionary[]::new);
        }

        // With nothing updated, every current entity is Removed, and all of its fields are listed
        // as removed.
        if (updatedEntities.isEmpty()) {
            return currentEntities.stream()
                    .map(entity -> {
                        return new ImmutableDictionary(
                                ENTITY_DIFF_KEYS,
                                List.of(
                                        Type.STRING.valueOf(entity.name()),
                                        Type.STRING.valueOf(REMOVED),
                                        Type.LIST_OF_STRING.valueOf(extractFieldNames(entity).toArray(String[]::new)),
                                        Type.LIST_OF_STRING.valueOf(new String[0]),
                                        Type.LIST_OF_STRING.valueOf(new String[0])
                                )
                        );
                    })
                    .toArray(ImmutableDictionary[]::new);
        }
        
        // Example: current [A, B] and updated [B, C] give B Existing, then C New, then A Removed.
        Set<String> updatedEntityNames = updatedEntities.stream()
                .map(ReqCaptureEntityDto::name)
                .collect(Collectors.toSet());
        
        List<ImmutableDictionary> removedEntityDictionaries = currentEntities.stream()
                .filter(entity -> !updatedEntityNames.contains(entity.name()))
                .map(entity -> {
                    return createRemovedEntityDictionary(entity);
                })
                .collect(Collectors.toList());

        // Each updated entity yields exactly one dictionary, whether or not a current entity
        // matches it.
        List<ImmutableDictionary> entityDictionaries = updatedEntities.stream()
                .map(updatedEntity -> {
                    return buildEntityDiff(currentEntities, updatedEntity);
                })
                .collect(Collectors.toList());
        
        // Removed entities are appended after all updated entities.
        entityDictionaries.addAll(removedEntityDictionaries);

        return entityDictionaries.toArray(new ImmutableDictionary[0]);
    }
    
    
    private ImmutableDictionary createRemovedEntityDictionary(ReqCaptureEntityDto entity) {
        return new ImmutableDictionary(
                ENTITY_DIFF_KEYS,
                List.of(
                        Type.STRING.valueOf(entity.name()),
                        Type.STRING.valueOf(REMOVED),
                        Type.LIST_OF_STRING.valueOf(extractFieldNames(entity).toArray(String[]::new)),
                        Type.LIST_OF_STRING.valueOf(new String[0]),
                        Type.LIST_OF_STRING.valueOf(new String[0])
                )
        );
    }

    private ImmutableDictionary buildEntityDiff(
            List<ReqCaptureEntityDto> currentEntities,
            ReqCaptureEntityDto updatedEntity
    ) {
        // Example: current fields {id, name} and updated fields {id, title} give removed [name],
        // unchanged [id] and added [title]. With no match, the current set is empty, so every
        // field is added and the type is New.
        ReqCaptureEntityDto matchingCurrentEntity = findMatchingEntityByName(currentEntities, updatedEntity.name());

        Set<String> updatedFields = extractFieldNames(updatedEntity);
        Set<String> currentFields = matchingCurrentEntity != null
                ? extractFieldNames(matchingCurrentEntity)
                : Set.of();

        Set<String> removedFields = new HashSet<>(currentFields);
        removedFields.removeAll(updatedFields);

        Set<String> addedFields = new HashSet<>(updatedFields);
        addedFields.removeAll(currentFields);

        Set<String> unchangedFields = new HashSet<>(currentFields);
        unchangedFields.retainAll(updatedFields);

        Value<String> name = Type.STRING.valueOf(updatedEntity.name());
        Value<String> type = Type.STRING.valueOf(matchingCurrentEntity != null ? EXISTING : NEW);
        Value<String[]> removedFieldsValue = Type.LIST_OF_STRING.valueOf(removedFields.toArray(String[]::new));
        Value<String[]> unchangedFieldsValue = Type.LIST_OF_STRING.valueOf(unchangedFields.toArray(String[]::new));
        Value<String[]> addedFieldsValue = Type.LIST_OF_STRING.valueOf(addedFields.toArray(String[]::new));

        return new ImmutableDictionary(
                ENTITY_DIFF_KEYS,
                List.of(name, type, removedFieldsValue, unchangedFieldsValue, addedFieldsValue)
        );
    }

    /**
     * Returns the first entity with that name, so a later duplicate name is never compared.
     * Objects.equals lets a null name match a null name.
     */
    private ReqCaptureEntityDto findMatchingEntityByName(List<ReqCaptureEntityDto> entities, String name) {
        return entities.stream()
                .filter(entity -> Objects.equals(entity.name(), name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Collecting into a set collapses repeated attribute names into one.
     */
    private Set<String> extractFieldNames(ReqCaptureEntityDto entity) {
        return entity.attributes().stream()
                .map(ReqCaptureEntityAttributeDto::name)
                .collect(Collectors.toSet());
    }
}
