package com.torneno.requirementscapture.designobject;

import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureAppService;
import com.torneno.requirementscapture.contracts.RequirementsCaptureDao;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.datamodel.CreateEntityRequest;
import com.torneno.requirementscapture.contracts.datamodel.CreateRelationshipRequest;
import com.torneno.requirementscapture.contracts.datamodel.EntityUpdateHelper;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntity;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttribute;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDao;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDao;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDesignObjectRef;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDesignObjectRefDao;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDesignObjectRefDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationship;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipDao;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipType;
import com.torneno.requirementscapture.contracts.persona.Persona;
import com.torneno.requirementscapture.contracts.persona.PersonaDesignObjectRef;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaDao;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreenDao;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanStyleDao;
import com.torneno.requirementscapture.datamodel.RecommendedDataModelProcessor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

/**
 * Requirements capture operations for an application: the capture record, its personas, and its
 * data model entities, attributes and relationships. Each public method runs in a Spring
 * transaction.
 */
public class RequirementsCaptureServiceImpl implements RequirementsCaptureService {
    private static final Logger LOG = Logger.getLogger(RequirementsCaptureServiceImpl.class);
    private final RequirementsCaptureDao requirementsCaptureDao;

    private final ReqCapturePersonaDao reqCapturePersonaDao;
    private final ReqCaptureEntityDao entityDao;
    private final ReqCaptureEntityAttributeDao attributeDao;
    private final ReqCaptureRelationshipDao relationshipDao;
    private final ReqCaptureEntityDesignObjectRefDao designObjectRefDao;
    private final ReqCaptureUxPlanScreenDao uxScreenDao;
    private final ReqCaptureUxPlanStyleDao uxPlanStyleDao;
    private final RequirementsCaptureAppService requirementsCaptureAppService;

    /**
     * The constructor keeps references to the passed DAOs and service as shared collaborators,
     * which is the pattern this warning flags.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public RequirementsCaptureServiceImpl(
            RequirementsCaptureDao requirementsCaptureDao,
            ReqCapturePersonaDao reqCapturePersonaDao,
            ReqCaptureEntityDao entityDao,
            ReqCaptureEntityAttributeDao attributeDao,
            ReqCaptureRelationshipDao relationshipDao,
            ReqCaptureEntityDesignObjectRefDao designObjectRefDao,
            ReqCaptureUxPlanScreenDao uxScreenDao,
            ReqCaptureUxPlanStyleDao uxPlanStyleDao,
            RequirementsCaptureAppService requirementsCaptureAppService) {
        this.requirementsCaptureDao = requirementsCaptureDao;
        this.reqCapturePersonaDao = reqCapturePersonaDao;
        this.entityDao = entityDao;
        this.attributeDao = attributeDao;
        this.relationshipDao = relationshipDao;
        this.designObjectRefDao = designObjectRefDao;
        this.uxScreenDao = uxScreenDao;
        this.uxPlanStyleDao = uxPlanStyleDao;
        this.requirementsCaptureAppService = requirementsCaptureAppService;
    }

    @Override
    @Transactional(readOnly = true)
    public RequirementsCapture getByApplicationUuid(String applicationUuid) {
        // Returns null when the app has no capture. Personas are loaded separately and attached as
        // a set.
        RequirementsCapture rc = this.requirementsCaptureDao.getRequirementsCaptureByApplicationUuid(applicationUuid);
        if (rc != null) {
            List<Persona> personas = reqCapturePersonaDao.getPersonasByRequirementsCaptureId(rc.getId());
            rc.setPersonas(new HashSet<Persona>(personas));
        }
        return rc;
    }

    @Override
    @Transactional
    public Long create(@Nonnull String applicationUuid, @Nonnull String requirementsCaptureString,
            @Nonnull RequirementsCapture.Status status) {
        RequirementsCapture rc = new RequirementsCapture();
        rc.setApplicationUuid(applicationUuid);
        rc.setRequirementsCaptureString(requirementsCaptureString);
        rc.setStatus(status);
        rc.setReqCaptureLastModifiedTs(Instant.now().toEpochMilli());
        // Zero marks "no data model yet"; isDataModelOutdated returns false while it stays 0.
        rc.setDataModelLastModifiedTs(0L);
        Long rcId = requirementsCaptureDao.create(rc);
        requirementsCaptureAppService.updateAppModifiedDateByAppUuid(applicationUuid);
        return rcId;
    }

    @Transactional
    public Long createForImport(@Nonnull RequirementsCapture rcToSave) {
        // Unlike create, import saves the object as given and does not touch the app's modified
        // date.
        Long rcId = requirementsCaptureDao.create(rcToSave);
        savePersonasForImport(rcId, rcToSave.getPersonas());
        return rcId;
    }

    @Override
    @Transactional
    public void updateRequirementsCapture(RequirementsCapture requirementsCapture) {
        this.requirementsCaptureDao.update(requirementsCapture);
        requirementsCaptureAppService.updateAppModifiedDateByAppUuid(requirementsCapture.getApplicationUuid());
    }

    @Transactional
    public void updateRequirementsCaptureForImport(RequirementsCapture requirementsCapture) {
        // The import path skips the app modified-date update that updateRequirementsCapture
        // performs.
        this.requirementsCaptureDao.update(requirementsCapture);
        this.savePersonasForImport(requirementsCapture.getId(), requirementsCapture.getPersonas());
    }

    @Transactional
    public void deleteAll() {
        // Rows that point at others are deleted first and the requirements capture last.
        // Relationships reference attributes at both ends, and attributes and design object refs
        // hang off entities.
        reqCapturePersonaDao.deleteAll();
        relationshipDao.deleteAll();
        attributeDao.deleteAll();
        designObjectRefDao.deleteAll();
        entityDao.deleteAll();
        uxScreenDao.deleteAll();
        uxPlanStyleDao.deleteAll();
        requirementsCaptureDao.deleteAll();
    }

    @Transactional
    public void deleteRequirementsByApplicationUuid(String appUuid, boolean canEdit) {
        RequirementsCapture rc = this.requirementsCaptureDao.getRequirementsCaptureByApplicationUuid(appUuid);
        // Nothing is deleted when canEdit is false or the app has no capture. Personas are removed
        // before the capture that owns them.
        if (rc != null && canEdit) {
            Long rcId = rc.getId();
            reqCapturePersonaDao.deleteByReqCapId(rcId);
            requirementsCaptureDao.delete(rcId);
        }
    }

    @Transactional
    public void updateReqCaptureLastModifiedTs(Long requirementsCaptureId) {
        RequirementsCapture rc = this.requirementsCaptureDao.get(requirementsCaptureId);
        // The new time is only set on the loaded object; no DAO update call is made here.
        rc.setReqCaptureLastModifiedTs(Instant.now().toEpochMilli());
    }

    @Override
    @Transactional
    public long updateDataModelLastModifiedTs(RequirementsCapture rc) {
        // The app's modified date is bumped as well as the data-model timestamp. The timestamp is
        // only set on the passed object, with no DAO call here.
        requirementsCaptureAppService.updateAppModifiedDateByAppUuid(rc.getApplicationUuid());

        long dataModelLastModifiedTs = Instant.now().toEpochMilli();
        rc.setDataModelLastModifiedTs(dataModelLastModifiedTs);
        return dataModelLastModifiedTs;
    }

    @Override
    @Transactional
    public long updateDataModelLastModifiedTsByAppUuid(String appUuid) {
        RequirementsCapture rc = this.getByApplicationUuid(appUuid);
        return updateDataModelLastModifiedTs(rc);
    }

    @Override
    @Transactional
    public long updateDataModelLastModifiedTsByEntity(String entityUuid) {
        ReqCaptureEntity entity = entityDao.getEntityByUuid(entityUuid);
        return updateDataModelLastModifiedTs(entity.getRequirementsCapture());

    }

    /**
     * Creates a new Entity for a RequirementsCapture
     *
     * @param request The inputs for creating a new Entity
     * @return The created ReqCaptureEntity
     */
    @Override
    @Transactional
    public ReqCaptureEntityDto createEntity(CreateEntityRequest request) {
        RequirementsCapture rc = requirementsCaptureDao.get(request.requirementsCaptureId());
        // Names are unique per capture ignoring case, so "Order" is rejected when "order" already
        // exists.
        if (rc.getEntities().stream().anyMatch(e -> e.getName().equalsIgnoreCase(request.name()))) {
            throw new IllegalArgumentException("Entity name cannot match an existing entity");
        }
        ReqCaptureEntity entity = new ReqCaptureEntity();
        entity.setUuid(UUID.randomUUID().toString());
        entity.setRequirementsCapture(rc);
        entity.setName(request.name());
        entity.setAttributes(request.attributes().stream().map(ReqCaptureEntityAttribute::new).collect(Collectors.toSet()));
        entity.setDesignObjectRefs(request.designObjectRefs().stream().map(ReqCaptureEntityDesignObjectRef::new).collect(Collectors.toSet()));
        Long entityId = entityDao.create(entity);
        // The entity is reloaded after create so the returned DTO reflects the persisted state,
        // not the object built here.
        return ReqCaptureEntityDto.from(entityDao.get(entityId));
    }

    @Override
    @Transactional
    public ReqCaptureEntityDto updateEntity(ReqCaptureEntityDto updatedEntity) {
        ReqCaptureEntity existingEntity = entityDao.getEntityByUuid(updatedEntity.uuid().toString());
        existingEntity.setName(updatedEntity.name());
        updateEntityAttributes(existingEntity.getAttributes(), updatedEntity.attributes());
        updateEntityDesignObjectRefs(existingEntity.getDesignObjectRefs(), updatedEntity.designObjectRefs());
        entityDao.update(existingEntity);

        // The entity is reloaded by uuid so the DTO shows the saved attributes and refs.
        return ReqCaptureEntityDto.from(entityDao.getEntityByUuid(updatedEntity.uuid().toString()));
    }

    private void updateEntityAttributes(Set<ReqCaptureEntityAttribute> existingSet, Set<ReqCaptureEntityAttributeDto> updatedSet) {
        Set<ReqCaptureEntityAttribute> attrsToUpdate = new HashSet<>();

        // Loop through each updated attribute, find the matching existing attribute if it exists,
        // and create a new attribute or update the existing attribute with all the attribute details.
        updatedSet.forEach(updated -> {
            ReqCaptureEntityAttribute attrToUpdate = null;
            String attrToUpdateUuid = updated.uuid() != null ? updated.uuid().toString() : null;
            // The lookup goes through the DAO by uuid rather than searching existingSet. An entry
            // with no uuid, or an unknown one, becomes a new attribute.
            ReqCaptureEntityAttribute existingAttr = attributeDao.getAttributeByUuid(attrToUpdateUuid);
            if (attrToUpdateUuid != null && existingAttr != null) {
                attrToUpdate = existingAttr;
                attrToUpdate.setName(updated.name());
                attrToUpdate.setPrimaryKey(updated.isPrimaryKey());
                if (!attrToUpdate.getInboundRelationships().isEmpty()) {
                    // If the type changed or the attribute is no longer unique, clear the inbound relationships since they are no longer valid.
                    if (!Objects.equals(existingAttr.getType(), updated.type()) || !updated.isUnique()) {
                        attrToUpdate.getInboundRelationships().forEach(rel -> rel.getSourceAttribute().getOutboundRelationships().remove(rel));
                        attrToUpdate.getInboundRelationships().clear();
                    }
                }
                attrToUpdate.setType(updated.type());
                attrToUpdate.setUnique(updated.isUnique());

                // Replace the previous outbound relationships with the updated set.
                attrToUpdate.getOutboundRelationships().clear();
                attrToUpdate.getOutboundRelationships().addAll(fromRelationshipDtoSet(updated.outboundRelationships()));
                attrToUpdate.setSortOrder(updated.sortOrder());
            } // Otherwise, create a new attribute.
            else {
                attrToUpdate = new ReqCaptureEntityAttribute(updated);
            }
            attrsToUpdate.add(attrToUpdate);
        });

        // Clear and repopulate the existing set.
        existingSet.clear();
        existingSet.addAll(attrsToUpdate);
    }

    private Set<ReqCaptureRelationship> fromRelationshipDtoSet(Set<ReqCaptureRelationshipDto> relationshipDtoSet) {
        return relationshipDtoSet.stream().map(this::fromRelationshipDto).collect(Collectors.toSet());
    }

    private ReqCaptureRelationship fromRelationshipDto(ReqCaptureRelationshipDto dto) {
        ReqCaptureRelationship rel = new ReqCaptureRelationship();
        rel.setUuid(dto.uuid().toString());
        rel.setType(dto.type());
        rel.setSourceAttribute(attributeDao.getAttributeByUuid(dto.sourceAttributeUuid().toString()));
        rel.setTargetAttribute(attributeDao.getAttributeByUuid(dto.targetAttributeUuid().toString()));
        return rel;
    }

    private void updateEntityDesignObjectRefs(Set<ReqCaptureEntityDesignObjectRef> existingSet, Set<ReqCaptureEntityDesignObjectRefDto> updatedSet) {
        Set<ReqCaptureEntityDesignObjectRef> designObjectRefsToUpdate = new HashSet<>();

        // Loop through each updated entity design object ref, reuse the matching existing entity design object ref if it exists,
        // or create a new entity design object ref otherwise.
        updatedSet.forEach(updated -> {
            // A ref is matched on both design object uuid and type qname. A match keeps the
            // existing object, and refs absent from the updated set are dropped when the set is
            // rebuilt.
            Optional<ReqCaptureEntityDesignObjectRef> existingRef = existingSet.stream().filter(ref -> (ref.getDesignObjectUuid().equals(updated.designObjectUuid())
                    && ref.getDesignObjectTypeQname().equals(updated.designObjectTypeQname()))).findAny();

            ReqCaptureEntityDesignObjectRef designObjectRefToUpdate = null;
            // Considered the design object ref to be the same if it has the same uuid and type.
            if (existingRef.isPresent()) {
                designObjectRefToUpdate = existingRef.get();
            } // Otherwise, create a new entity design object ref.
            else {
                designObjectRefToUpdate = new ReqCaptureEntityDesignObjectRef();
                designObjectRefToUpdate.setDesignObjectTypeQname(updated.designObjectTypeQname());
                designObjectRefToUpdate.setDesignObjectUuid(updated.designObjectUuid());
            }
            designObjectRefsToUpdate.add(designObjectRefToUpdate);
        });

        // Clear and repopulate the existing set.
        existingSet.clear();
        existingSet.addAll(designObjectRefsToUpdate);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ReqCaptureEntityDto> getEntities(Long requirementsCaptureId) {
        // Entities are collected into a set first because sortEntities takes a set and sets the
        // order itself.
        Set<ReqCaptureEntityDto> unorderedEntities = requirementsCaptureDao.get(requirementsCaptureId).getEntities().stream()
                .map(ReqCaptureEntityDto::from)
                .collect(Collectors.toSet());

        return sortEntities(unorderedEntities);
    }

    /**
     * Gets a ReqCaptureEntity by uuid
     *
     * @param entityUuid The entity's uuid
     * @return The corresponding ReqCaptureEntity.
     */
    @Override
    @Transactional
    public ReqCaptureEntityDto getEntity(String entityUuid) {
        return ReqCaptureEntityDto.from(entityDao.getEntityByUuid(entityUuid));
    }

    /**
     * Checks if the data model is outdated by comparing the last modified timestamps of the data model and requirement capture.
     *
     * @param requirementsCaptureId ID of the requirements capture to check for outdated data model.
     * @return True if requirements have been modified since the last data model generation, false otherwise.
     * @throws IllegalStateException if the requirements capture ID is null or invalid.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isDataModelOutdated(Long requirementsCaptureId) {
        RequirementsCapture rc = this.requirementsCaptureDao.get(requirementsCaptureId);
        if (rc == null) {
            throw new IllegalStateException("Invalid RequirementsCapture ID: " + requirementsCaptureId);
        }
        Long captureTimestamp = rc.getReqCaptureLastModifiedTs();
        Long dataModelTimestamp = rc.getDataModelLastModifiedTs();
        // A zero or null timestamp means that side was never set. create() writes 0 for the data
        // model, so a new capture is never reported outdated until a data model is saved. Example:
        // capture 1700, model 1500 gives true; capture 1700, model 0 gives false.
        if (dataModelTimestamp == null || dataModelTimestamp == 0) {
            return false;
        }
        if (captureTimestamp == null || captureTimestamp == 0) {
            return false;
        }
        // Data Model is outdated if there are changes to the requirement capture after the data model was last modified
        return captureTimestamp > dataModelTimestamp;
    }

    @Override
    @Transactional
    public void dataModelUpdateSave(String appUuid, String modelOutputString) {
        // Get existing Data Model
        RequirementsCapture rc = this.getByApplicationUuid(appUuid);

        // Get the existing entity and attribute names and uuids
        // to determine whether new entity/attribute names match existing ones
        Map<String, String> entityNameUuid = new HashMap<>();
        Map<String, String> entAttrNameUuid = new HashMap<>();

        rc.getEntities().forEach(ent -> {
            entityNameUuid.put(ent.getName(), ent.getUuid());
            ent.getAttributes().forEach(attr -> {
                // The key is the entity name and attribute name joined with no separator, so
                // entity "Order" with attribute "Id" gives "OrderId". Matching is exact and
                // case-sensitive, and a repeated key keeps the last uuid put.
                String entAttrName = ent.getName() + attr.getName();
                entAttrNameUuid.put(entAttrName, attr.getUuid());
            });
        });

        // Convert model string into a set of dto objects
        // that has any existing uuids preserved if they match existing data model
        List<ReqCaptureEntityDto> newEntities = new RecommendedDataModelProcessor(modelOutputString)
                .convertToReqCaptureEntityDtos(entityNameUuid, entAttrNameUuid);

        // Create, update and delete as needed to match newEntities
        Set<ReqCaptureEntityDto> newEntitiesSet = new HashSet<>(newEntities);
        // Entities missing from newEntitiesSet may be removed, and existing uuids carried in the
        // DTOs let matched entities and attributes be updated rather than recreated.
        EntityUpdateHelper.updateEntitiesAndRelationships(rc, newEntitiesSet, false);

        requirementsCaptureAppService.updateAppModifiedDateByAppUuid(rc.getApplicationUuid());

        // This is set after the entity update, so isDataModelOutdated returns false right after a
        // save until the capture timestamp moves past it.
        long dataModelLastModifiedTs = Instant.now().toEpochMilli();
        rc.setDataModelLastModifiedTs(dataModelLastModifiedTs);
    }

    @Override
    @Transactional
    public ReqCaptureRelationshipDto createRelationship(CreateRelationshipRequest request) {
        // Both attributes must already exist. The request's direction is passed on unchanged, and
        // any swap happens in buildRelationship.
        ReqCaptureEntityAttribute sourceAttribute = attributeDao.getAttributeByUuid(request.sourceAttributeUuid().toString());
        if (sourceAttribute == null) {
            throw new IllegalArgumentException("Specified source attribute does not exist");
        }
        ReqCaptureEntityAttribute targetAttribute = attributeDao.getAttributeByUuid(request.targetAttributeUuid().toString());
        if (targetAttribute == null) {
            throw new IllegalArgumentException("Specified target attribute does not exist");
        }
        ReqCaptureRelationship relationship = validateAndBuildRelationship(sourceAttribute, targetAttribute, request.type());
        Long relationshipId = relationshipDao.create(relationship);
        // The relationship is reloaded by id so the DTO reflects what was persisted.
        return ReqCaptureRelationshipDto.from(relationshipDao.get(relationshipId));
    }

    @Override
    @Transactional
    public void deleteEntity(UUID entityUuid) {
        ReqCaptureEntity entity = entityDao.getEntityByUuid(entityUuid.toString());
        RequirementsCapture rc = entity.getRequirementsCapture();
        // Relationships are gathered before the entity is removed, because they are reached
        // through the removed entity's attributes.
        Set<ReqCaptureRelationship> relationships = entity.getAttributes().stream()
                .map(attr -> {
                    Set<ReqCaptureRelationship> rels = new HashSet<>();
                    rels.addAll(attr.getOutboundRelationships());
                    rels.addAll(attr.getInboundRelationships());
                    return rels;
                }).flatMap(Collection::stream)
                .collect(Collectors.toSet());
        rc.getEntities().remove(entity);
        // The remaining entities' attributes may still hold the other end of these relationships.
        // Removing them stops a surviving attribute from pointing at an attribute of the deleted
        // entity.
        pruneRelationships(relationships, rc.getEntities());
        updateDataModelLastModifiedTs(rc);
    }

    private void pruneRelationships(Set<ReqCaptureRelationship> deletedRels, Set<ReqCaptureEntity> entities) {
        entities.forEach(relatedEntity -> {
            relatedEntity.getAttributes().forEach(attr -> {
                attr.getOutboundRelationships().removeAll(deletedRels);
                attr.getInboundRelationships().removeAll(deletedRels);
            });
        });
    }

    protected void savePersonasForImport(Long rcId, Set<Persona> personas) {

        // Every persisted persona whose uuid is not in the import is deleted, so an empty import
        // set removes all of this capture's personas. Null (a payload without personas) counts as empty.
        personas = personas == null ? Set.of() : personas;
        List<String> newPersonaUuids = personas.stream().map(Persona::getUuid).toList();

        // Find existing personas to delete
        Set<Long> deletePersonaIds = new HashSet<>();
        List<Persona> persistedPersonas = reqCapturePersonaDao.getPersonasByRequirementsCaptureId(rcId);
        for (Persona persistedPersona : persistedPersonas) {
            if (!newPersonaUuids.contains(persistedPersona.getUuid())) {
                deletePersonaIds.add(persistedPersona.getId());
            }
        }

        // Delete outdated personas
        reqCapturePersonaDao.delete(deletePersonaIds);

        // Update and create personas
        for (Persona inPersona : personas) {
            // The lookup is among this capture's own personas. The capture id is only set on
            // personas created here, and an existing persona keeps its own.
            Persona persona = persistedPersonas.stream()
                    .filter(persisted -> persisted.getUuid().equals(inPersona.getUuid()))
                    .findFirst()
                    .orElse(null);

            // If the newPersona doesnt exist, create one.
            // otherwise, update its details with the imported persona deets
            if (persona == null) {
                persona = new Persona();
                // A uuid that another capture's persona holds stays with it, and the new persona
                // keeps a fresh one.
                if (reqCapturePersonaDao.getPersonaByUuid(inPersona.getUuid()) == null) {
                    persona.setUuid(inPersona.getUuid());
                }
                persona.setRequirementsCaptureId(rcId);
            }
            persona.setName(inPersona.getName());
            persona.setDescription(inPersona.getDescription());
            persona.setDesignObjectRefs(preparePersonaDesignObjRefsForImport(
                    persona.getDesignObjectRefs(), inPersona.getDesignObjectRefs()));

            reqCapturePersonaDao.createOrUpdate(persona);
        }
    }

    private List<PersonaDesignObjectRef> preparePersonaDesignObjRefsForImport
            (
                    List<PersonaDesignObjectRef> persisted,
                    List<PersonaDesignObjectRef> imported
            ) {

        // Build maps of design object refs keyed by their uuid
        Map<String, PersonaDesignObjectRef> persistedRefMap = buildDesignObjUuidRefMap(persisted);
        Map<String, PersonaDesignObjectRef> importedRefMap = buildDesignObjUuidRefMap(imported);

        // Insert the new design object refs into the persisted list
        // preserving the original refs if they are already present
        persisted.clear();
        // The output follows HashMap iteration order, not the imported list's order. For a uuid
        // already present, the persisted ref object is kept and the imported one is discarded.
        // Refs found only in the persisted list are dropped.
        for (Map.Entry<String, PersonaDesignObjectRef> importedEntry : importedRefMap.entrySet()) {
            if (persistedRefMap.containsKey(importedEntry.getKey())) {
                persisted.add(persistedRefMap.get(importedEntry.getKey()));
            } else {
                persisted.add(importedEntry.getValue());
            }
        }

        return persisted;
    }

    private Map<String, PersonaDesignObjectRef> buildDesignObjUuidRefMap(List<PersonaDesignObjectRef> refs) {
        if (refs == null) {
            return new HashMap<>();
        }
        // Collectors.toMap throws IllegalStateException if two refs share a design object uuid.
        return refs.stream()
                .collect(Collectors.toMap(
                        PersonaDesignObjectRef::getDesignObjectUuid,
                        ref -> ref));
    }

    /**
     * Sorts a set of ReqCaptureEntityDto objects based on their relationship count and name.
     * The main entity (the entity with the most relationships) is placed first in the list.
     * Entities that are related to the main entity are placed next, followed by all remaining entities.
     *
     * @param entities The set of ReqCaptureEntityDto objects to be sorted.
     * @return A sorted list of ReqCaptureEntityDto objects.
     */
    public List<ReqCaptureEntityDto> sortEntities(Set<ReqCaptureEntityDto> entities) {
        // An empty or null input returns an immutable empty list.
        if (entities == null || entities.isEmpty()) {
            return Collections.emptyList();
        }

        ReqCaptureEntityDto mainEntity = findMainEntity(entities);
        Set<ReqCaptureEntityDto> relatedEntities = findRelatedEntities(mainEntity, entities);

        // The output order is the main entity, then entities related to it, then the rest. Each
        // group after the first is sorted by the same comparator.
        Set<ReqCaptureEntityDto> remainingEntities = new HashSet<>(entities);
        remainingEntities.remove(mainEntity);
        remainingEntities.removeAll(relatedEntities);

        List<ReqCaptureEntityDto> sortedEntities = new ArrayList<>();
        sortedEntities.add(mainEntity);
        sortedEntities.addAll(sortByRelationshipCountAndName(relatedEntities));
        sortedEntities.addAll(sortByRelationshipCountAndName(remainingEntities));

        return sortedEntities;
    }

    /**
     * Finds the main entity within a set of entities based on the count of relationships.
     * The main entity is the one with the most relationships.
     *
     * @param entities The set of ReqCaptureEntityDto objects.
     * @return The main ReqCaptureEntityDto based on relationship count.
     * @throws IllegalStateException if no entities are found.
     */
    private ReqCaptureEntityDto findMainEntity(Set<ReqCaptureEntityDto> entities) {
        // min with the descending comparator picks the entity with the most relationships. Ties go
        // to the name that is first case-insensitively.
        return entities.stream()
                .min(getEntityComparator())
                .orElseThrow(() -> new IllegalStateException("No entities found"));
    }

    /**
     * Finds entities that are related to the given main entity based on their relationships.
     * Related entities are those that have attributes with relationships to attributes of the main entity.
     *
     * @param mainEntity The main ReqCaptureEntityDto.
     * @param entities   The set of all ReqCaptureEntityDto objects.
     * @return A set of related ReqCaptureEntityDto objects.
     */
    private Set<ReqCaptureEntityDto> findRelatedEntities(ReqCaptureEntityDto mainEntity, Set<ReqCaptureEntityDto> entities) {
        Set<UUID> relatedAttributeIds = new HashSet<>();
        // Collects the attribute uuids at the far end of each of the main entity's relationships.
        // Targets of outbound relationships and sources of inbound relationships are both
        // "related".
        for (ReqCaptureEntityAttributeDto mainAttribute : mainEntity.attributes()) {
            mainAttribute.outboundRelationships()
                    .stream().map(ReqCaptureRelationshipDto::targetAttributeUuid)
                    .forEach(relatedAttributeIds::add);
            mainAttribute.inboundRelationships()
                    .stream().map(ReqCaptureRelationshipDto::sourceAttributeUuid)
                    .forEach(relatedAttributeIds::add);
        }

        return entities.stream()
                .filter(e -> e != mainEntity)
                .filter(e -> e.attributes().stream()
                        .anyMatch(a -> relatedAttributeIds.contains(a.uuid())))
                .collect(Collectors.toSet());
    }

    /**
     * Sorts a set of ReqCaptureEntityDto objects based on their relationship count and name.
     * Entities with more relationships are placed first. If the relationship count is the same,
     * entities are sorted alphabetically by name.
     *
     * @param entities The set of ReqCaptureEntityDto objects to be sorted.
     * @return A sorted list of ReqCaptureEntityDto objects.
     */
    private List<ReqCaptureEntityDto> sortByRelationshipCountAndName(Set<ReqCaptureEntityDto> entities) {
        return entities.stream()
                .sorted(getEntityComparator())
                .collect(Collectors.toList());
    }

    /**
     * Gets the comparator used for sorting entities.
     * Entities are sorted by the number of relationships in descending order and by name in alphabetical order.
     *
     * @return The comparator for ReqCaptureEntityDto objects.
     */
    private Comparator<ReqCaptureEntityDto> getEntityComparator() {
        // reversed() applies only to the count; names stay ascending and case-insensitive. Counts
        // 5, 2 and 2 named "beta" and "Alpha" sort as the 5, then "Alpha", then "beta".
        return Comparator.comparingInt(this::countRelationships).reversed()
                .thenComparing(ReqCaptureEntityDto::name, String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Counts the number of outbound and inbound relationships for an entity.
     * This value is used to determine the relationship count for sorting.
     *
     * @param entity The ReqCaptureEntityDto for which to count relationships.
     * @return The total number of relationships for the entity.
     */
    private int countRelationships(ReqCaptureEntityDto entity) {
        // A relationship between two attributes of the same entity counts twice, once as outbound
        // and once as inbound. Two attributes each with one outbound and one inbound relationship
        // give 4.
        return entity.attributes().stream()
                .mapToInt(a -> a.outboundRelationships().size() + a.inboundRelationships().size())
                .sum();
    }

    /**
     * Validates and builds a ReqCaptureRelationship based on the given source and target attributes and relationship type.
     * Ensures that the relationship is valid according to predefined rules.
     *
     * @param sourceAttribute The source ReqCaptureEntityAttribute.
     * @param targetAttribute The target ReqCaptureEntityAttribute.
     * @param type            The ReqCaptureRelationshipType for the relationship.
     * @return The constructed and validated ReqCaptureRelationship.
     * @throws IllegalArgumentException if the relationship is invalid.
     */
    private ReqCaptureRelationship validateAndBuildRelationship(ReqCaptureEntityAttribute sourceAttribute,
                                                                ReqCaptureEntityAttribute targetAttribute,
                                                                ReqCaptureRelationshipType type) {
        ReqCaptureRelationship relationship = buildRelationship(sourceAttribute, targetAttribute, type);

        // The check runs on the source after buildRelationship has swapped direction. For a
        // ONE_TO_MANY request, the attribute checked is the request's target. Each attribute may
        // own at most one outbound relationship.
        if (!relationship.getSourceAttribute().getOutboundRelationships().isEmpty()) {
            throw new IllegalArgumentException("Attribute should not have more than one outbound relationship");
        }

        switch (relationship.getType()) {
            case ONE_TO_ONE:
                validateOneToOneRelationship(relationship);
                break;
            case MANY_TO_ONE:
                validateManyToOneRelationship(relationship);
                break;
            // Reached only by relationship types other than ONE_TO_ONE, ONE_TO_MANY and
            // MANY_TO_ONE, because ONE_TO_MANY has already been rewritten.
            default:
                throw new IllegalStateException("Invalid relationship type");
        }
        return relationship;
    }

    /**
     * Builds a ReqCaptureRelationship between two attributes based on the specified type.
     * One-to-many relationships are converted to many-to-one relationships, and a one-to-one relationship
     * whose source is a primary key has its direction swapped.
     *
     * @param sourceAttribute The source ReqCaptureEntityAttribute.
     * @param targetAttribute The target ReqCaptureEntityAttribute.
     * @param type            The ReqCaptureRelationshipType indicating the relationship type.
     * @return The constructed ReqCaptureRelationship.
     * @throws IllegalArgumentException if two primary keys are involved in a one-to-one relationship.
     */
    private ReqCaptureRelationship buildRelationship(ReqCaptureEntityAttribute sourceAttribute,
                                                     ReqCaptureEntityAttribute targetAttribute,
                                                     ReqCaptureRelationshipType type) {
        ReqCaptureRelationship relationship = new ReqCaptureRelationship();
        // Swapping direction of a one to many relationship to a many to one relationship.
        // One to one relationship swaps direction when the source is a primary key so it becomes the target (foreign key side)
        if (type.equals(ReqCaptureRelationshipType.ONE_TO_MANY)) {
            relationship.setSourceAttribute(targetAttribute);
            relationship.setTargetAttribute(sourceAttribute);
            relationship.setType(ReqCaptureRelationshipType.MANY_TO_ONE);
        } else if (type.equals(ReqCaptureRelationshipType.ONE_TO_ONE) && sourceAttribute.isPrimaryKey()) {
            // Validating that at most one primary key is used in a one to one relationship
            if (targetAttribute.isPrimaryKey()) {
                throw new IllegalArgumentException("Two primary keys should not have a one to one relationship");
            }
            // The primary key is moved to the target end, so the stored source of a one-to-one is
            // never a primary key.
            relationship.setSourceAttribute(targetAttribute);
            relationship.setTargetAttribute(sourceAttribute);
            relationship.setType(type);
        } else {
            relationship.setSourceAttribute(sourceAttribute);
            relationship.setTargetAttribute(targetAttribute);
            relationship.setType(type);
        }
        return relationship;
    }

    /**
     * Validates a one-to-one relationship between attributes.
     * Ensures that both attributes in the relationship are unique.
     *
     * @param relationship The ReqCaptureRelationship to be validated.
     * @throws IllegalArgumentException if the source or target attribute is not unique.
     */
    private void validateOneToOneRelationship(ReqCaptureRelationship relationship) {
        // Both ends must be unique, whichever direction buildRelationship chose.
        if (relationship.getSourceAttribute().isUnique() && relationship.getTargetAttribute().isUnique()) return;
        throw new IllegalArgumentException("Both attributes in a one-to-one relationship must be unique");
    }

    /**
     * Validates a many-to-one relationship between attributes.
     * Ensures that the target attribute is unique.
     *
     * @param relationship The ReqCaptureRelationship to be validated.
     * @throws IllegalArgumentException if the target attribute is not unique.
     */
    private void validateManyToOneRelationship(ReqCaptureRelationship relationship) {
        // Only the target, the "one" side after normalization, must be unique. The source may
        // repeat.
        if (relationship.getTargetAttribute().isUnique()) return;
        throw new IllegalArgumentException("Target attribute in a many-to-one relationship must be unique");
    }
}
