/*
 * Merges a set of entity DTOs into the persisted entity graph of an existing requirements capture:
 * entities, their attributes and design object references, then the outbound relationships between
 * attributes. Every level goes through updateInPlace. For each imported item it tries a list of
 * finders in order and updates the first match, or else creates a new item. It then replaces the
 * collection's contents with those results, so existing items absent from the import are dropped.
 * Entities are merged before relationships, because relationship wiring looks up attributes by
 * UUID in the already-updated entity set.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import com.torneno.requirementscapture.contracts.RequirementsCapture;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class EntityUpdateHelper {

    private EntityUpdateHelper() {
    }

    /**
     * Updates the entities and relationships for an existing requirements capture based on a set of entity DTOs.
     * Entities are updated based on their UUIDs, and relationships are created or updated accordingly.
     *
     *
     * @param existingRc the existing requirements capture to update
     * @param updateEntityDtos the set of entity DTOs containing updated data
     * @param updateDoReferences whether to update the design object references for each entity
     */
    public static void updateEntitiesAndRelationships(
        RequirementsCapture existingRc,
        Set<ReqCaptureEntityDto> updateEntityDtos,
        boolean updateDoReferences) {

        // This must run first. updateRelationships resolves attribute UUIDs against
        // existingRc.getEntities() after this merge, so new attributes must already be in place.
        updateEntities(existingRc, updateEntityDtos, updateDoReferences);

        updateRelationships(existingRc.getEntities(), updateEntityDtos);
    }

    private static void updateEntities(
            RequirementsCapture existingRc,
            Set<ReqCaptureEntityDto> importedEntityDtos,
            boolean updateDoReferences) {

        var existingEntitiesSet = existingRc.getEntities();

        // Entities match when the stored UUID string equals the DTO's UUID.toString(). The lookup
        // reads existingRc.getEntities(), and updateInPlace only clears that set after all
        // imported DTOs are processed.
        Function<ReqCaptureEntityDto, Optional<ReqCaptureEntity>> existingEntityFinder =
                importedEntityDto -> existingRc.getEntities().stream()
                        .filter(existingEntity -> existingEntity.getUuid().equals(importedEntityDto.uuid().toString()))
                        .findAny();
        // On a matched entity the name is always overwritten and attributes are always merged.
        // Design object references are merged only when updateDoReferences is true, so with false
        // the existing references stay unchanged.
        BiConsumer<ReqCaptureEntity, ReqCaptureEntityDto> existingEntityUpdater = (existingEntity, importedEntityDto) -> {
            existingEntity.setName(importedEntityDto.name());
            if (updateDoReferences) {
                updateDesignObjectRefs(
                        existingEntity.getDesignObjectRefs(),
                        importedEntityDto.designObjectRefs()
                );
            }
            updateEntityAttributes(
                    existingEntity.getAttributes(),
                    importedEntityDto.attributes()
            );
        };
        // A new entity always receives the DTO's design object references, whatever
        // updateDoReferences says. Attributes start as a fresh HashSet, which
        // updateEntityAttributes then fills from the DTO.
        Function<ReqCaptureEntityDto, ReqCaptureEntity> newEntityCreator = importedEntityDto -> {
            var newEntity = new ReqCaptureEntity();
            newEntity.setUuid(importedEntityDto.uuid().toString());
            newEntity.setRequirementsCapture(existingRc);
            newEntity.setAttributes(new HashSet<>());
            newEntity.setName(importedEntityDto.name());
            updateDesignObjectRefs(newEntity.getDesignObjectRefs(), importedEntityDto.designObjectRefs());
            updateEntityAttributes(newEntity.getAttributes(), importedEntityDto.attributes());
            return newEntity;
        };

        updateInPlace(existingEntitiesSet,
                      importedEntityDtos,
                      List.of(
                              new FindAndUpdater<>(existingEntityFinder, existingEntityUpdater)
                      ),
                      newEntityCreator);
    }

    private static void updateDesignObjectRefs(
            Set<ReqCaptureEntityDesignObjectRef> existingDesignObjectRefs,
            Set<ReqCaptureEntityDesignObjectRefDto> reqCaptureEntityDesignObjectRefDtos) {

        // A reference matches only when both the design object type qname and the design object
        // UUID are equal. A match therefore needs no field changes, which is why its updater does
        // nothing.
        Function<ReqCaptureEntityDesignObjectRefDto, Optional<ReqCaptureEntityDesignObjectRef>>
                existingDesignObjectRefFinder = importedRefDto -> existingDesignObjectRefs
                .stream()
                .filter(existingRef -> {
                    var typeMatches = existingRef.getDesignObjectTypeQname()
                            .equals(importedRefDto.designObjectTypeQname());
                    var uuidMatches = existingRef.getDesignObjectUuid().equals(importedRefDto.designObjectUuid());
                    return typeMatches && uuidMatches;
                })
                .findAny();
        // References not listed in the DTO set are removed. Unmatched DTOs become new references
        // through the constructor that takes a DTO.
        updateInPlace(
                existingDesignObjectRefs,
                reqCaptureEntityDesignObjectRefDtos,
                List.of(
                        new FindAndUpdater<>(
                                existingDesignObjectRefFinder,
                                (existingRef, importedRefDto) -> {
                                }
                        )
                ),
                ReqCaptureEntityDesignObjectRef::new
        );
    }

    private static void updateEntityAttributes(
            Set<ReqCaptureEntityAttribute> existingAttributesSet,
            Set<ReqCaptureEntityAttributeDto> importedEntityAttributeDtos) {

        Function<ReqCaptureEntityAttributeDto, Optional<ReqCaptureEntityAttribute>> existingAttributeFinder = importedAttributeDto ->
                existingAttributesSet.stream()
                        .filter(existingAttr -> existingAttr.getUuid().equals(importedAttributeDto.uuid().toString()))
                        .findAny();
        // A matched attribute takes every mutable field from the DTO: name, unique flag, type,
        // primary-key flag and sort order. Its UUID and identity are kept.
        BiConsumer<ReqCaptureEntityAttribute, ReqCaptureEntityAttributeDto> existingAttributeUpdater = (existingAttr, importedAttrDto) -> {
            existingAttr.setName(importedAttrDto.name());
            existingAttr.setUnique(importedAttrDto.isUnique());
            existingAttr.setType(importedAttrDto.type());
            existingAttr.setPrimaryKey(importedAttrDto.isPrimaryKey());
            existingAttr.setSortOrder(importedAttrDto.sortOrder());
        };

        updateInPlace(existingAttributesSet,
                      importedEntityAttributeDtos,
                      List.of(
                              new FindAndUpdater<>(
                                      existingAttributeFinder,
                                      existingAttributeUpdater)
                      ),
                      ReqCaptureEntityAttribute::new);

    }

    private static void updateRelationships(
            Set<ReqCaptureEntity> updatedEntities,
            Set<ReqCaptureEntityDto> importedEntityDtos) {
        // Collectors.toMap throws IllegalStateException on a repeated key, so attribute UUIDs must
        // be unique across all imported entities. The map spans every entity so that a
        // relationship can point at an attribute of another entity.
        Map<String, ReqCaptureEntityAttributeDto> attributeDtosByUuids = importedEntityDtos.stream()
                .flatMap(entityDto -> entityDto.attributes().stream())
                .collect(Collectors.toMap(attrDto -> attrDto.uuid().toString(),
                                          Function.identity()));
        // This is built from the merged entities, so relationships are wired to the updated
        // attribute objects and not to the DTOs. It also needs unique attribute UUIDs across all
        // entities.
        Map<String, ReqCaptureEntityAttribute> attributesByUuids = updatedEntities.stream()
                .flatMap(entity -> entity.getAttributes().stream())
                .collect(Collectors.toMap(ReqCaptureEntityAttribute::getUuid,
                                          Function.identity()));

        updatedEntities.forEach(entity -> {
            entity.getAttributes().
                    forEach(attr -> {

                        var existingRelationships = attr.getOutboundRelationships();

                        // This expects every attribute left after updateEntities to have a DTO
                        // with the same UUID. updateEntities keeps only attributes that came from
                        // the imported DTOs.
                        var importedRelDtos = attributeDtosByUuids.get(attr.getUuid()).outboundRelationships();

                        /*
                         * Preserve UUIDs when merging
                         */
                        var findAndUpdateUuid = new FindAndUpdater<ReqCaptureRelationship, ReqCaptureRelationshipDto>(
                                importedRelDto -> existingRelationships.stream()
                                        .filter(existingRel -> existingRel.getUuid()
                                                .equals(importedRelDto.uuid().toString()))
                                        .findAny(),
                                (existingRel, importedRelDto) -> {
                                    // Source and target are re-resolved through attributesByUuids,
                                    // so a relationship follows its attributes even if the DTO
                                    // moved it. An unknown UUID yields null from the map.
                                    existingRel.setSourceAttribute(
                                            attributesByUuids.get(
                                                    importedRelDto.sourceAttributeUuid().toString()));
                                    existingRel.setTargetAttribute(
                                            attributesByUuids.get(
                                                    importedRelDto.targetAttributeUuid().toString()));
                                    existingRel.setType(importedRelDto.type());
                                }
                        );

                        /*
                         * UUID-less relationships merged on Source and Target pairings.
                         */
                        var findAndUpdateRelKey = new FindAndUpdater<ReqCaptureRelationship, ReqCaptureRelationshipDto>(
                                importedRelDto -> existingRelationships.stream()
                                        .filter(existingRel -> relationshipKey(existingRel).equals(relationshipDtoKey(importedRelDto)))
                                        .findAny(),
                                (existingRel, importedRelDto) -> {
                                    // This finder is tried only after the UUID finder misses. The
                                    // existing relationship adopts the DTO's UUID. For example, an
                                    // existing A→B relationship with UUID r1 and a DTO A→B with
                                    // UUID r2 becomes r2. The type is not part of the key, so it
                                    // is overwritten.
                                    existingRel.setUuid(importedRelDto.uuid().toString());
                                    existingRel.setSourceAttribute(
                                            attributesByUuids.get(importedRelDto.sourceAttributeUuid().toString()));
                                    existingRel.setTargetAttribute(
                                            attributesByUuids.get(importedRelDto.targetAttributeUuid().toString()));
                                    existingRel.setType(importedRelDto.type());
                                }
                        );

                        // Finders run UUID first, then source-target key. Relationships matching
                        // neither are created fresh, and stored relationships not in the DTO list
                        // are removed from this attribute.
                        updateInPlace(existingRelationships,
                                      importedRelDtos,
                                      List.of(findAndUpdateUuid, findAndUpdateRelKey),
                                      importedRelDto -> {
                                          var newRel = new ReqCaptureRelationship();
                                          newRel.setUuid(importedRelDto.uuid().toString());
                                          newRel.setSourceAttribute(
                                                  attributesByUuids.get(
                                                          importedRelDto.sourceAttributeUuid().toString()));
                                          newRel.setTargetAttribute(
                                                  attributesByUuids.get(
                                                          importedRelDto.targetAttributeUuid().toString()));
                                          newRel.setType(importedRelDto.type());
                                          return newRel;
                                      });
                    });
        });

    }

    private static String relationshipKey(ReqCaptureRelationship rel) {
        // The key is the source UUID string followed directly by the target UUID string, with no
        // separator. It matches the DTO key when the stored strings are in UUID.toString() form.
        return rel.getSourceAttribute().getUuid() + rel.getTargetAttribute().getUuid();
    }

    private static String relationshipDtoKey(ReqCaptureRelationshipDto rel) {
        return rel.sourceAttributeUuid().toString() + rel.targetAttributeUuid();
    }

    private static <E, I> void updateInPlace(
            Collection<E> existingCollection,
            Collection<I> importCollection,
            List<FindAndUpdater<E, I>> findersAndUpdaters,
            Function<I, E> newItemCreator) {
        // Results go into a HashSet. If two imported items resolve to the same existing item, it
        // appears once and the later update's values win.
        var objectsToSave = new HashSet<E>();
        importCollection.forEach(importedItem -> {

            /*
             * Update existing items, otherwise create new ones
             */

            boolean found = false;

            Iterator<FindAndUpdater<E, I>> fauIterator = findersAndUpdaters.iterator();
            E toSave = null;
            // The search stops at the first finder that returns a hit, so earlier finders take
            // precedence and later ones are not consulted for that item.
            while (fauIterator.hasNext() && !found) {
                final var finderAndUpdater = fauIterator.next();
                var foundItem = finderAndUpdater.find(importedItem);
                if (foundItem.isPresent()) {
                    found = true;
                    toSave = foundItem.get();
                    finderAndUpdater.updateExisting(toSave, importedItem);
                }
            }

            if (!found) {
                toSave = newItemCreator.apply(importedItem);
            }

            objectsToSave.add(toSave);
        });

        // The collection is cleared only after every imported item is resolved, so finders
        // searching it see the original contents throughout. The owning object keeps the same
        // collection instance. An empty import collection leaves it empty.
        existingCollection.clear();
        existingCollection.addAll(objectsToSave);
    }

    /**
     * Pairs a lookup of an existing item for an imported one with the update applied to whatever
     * that lookup finds.
     */
    private static class FindAndUpdater<E, I> {
        Function<I, Optional<E>> finder;
        BiConsumer<E, I> updater;

        public FindAndUpdater(Function<I, Optional<E>> finder, BiConsumer<E, I> updater) {
            this.finder = finder;
            this.updater = updater;
        }

        public Optional<E> find(I importedItem) {
            return finder.apply(importedItem);
        }

        public void updateExisting(E existing, I importedItem) {
            updater.accept(existing, importedItem);
        }

    }

}
