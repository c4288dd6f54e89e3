package com.torneno.requirementscapture.contracts;

import com.torneno.requirementscapture.contracts.datamodel.CreateEntityRequest;
import com.torneno.requirementscapture.contracts.datamodel.CreateRelationshipRequest;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipDto;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface RequirementsCaptureService {

    RequirementsCapture getByApplicationUuid(String applicationUuid);

    Long create(String applicationUuid, String requirements, RequirementsCapture.Status initialStatus);

    /**
     * Imports a complete {@link RequirementsCapture} entity without regenerating UUIDs.
     * <p>
     * <b>WARNING:</b> This method does NOT set UUIDs on any imported entities, activities,
     * steps, actions, attributes, or relationships. UUIDs must be present in the input entities.
     * </p>
     *
     * @param requirementsCapture the complete {@link RequirementsCapture} with UUIDs already set
     * @return the ID of the persisted {@link RequirementsCapture}
     */
    Long createForImport(RequirementsCapture requirementsCapture);

    void updateRequirementsCapture(RequirementsCapture requirementsCapture);

    /**
     * Updates an existing {@link RequirementsCapture} from an imported entity preserving UUIDs from imported objects.
     * <p>
     * <b>WARNING:</b> This method does NOT set UUIDs on any imported entities, activities,
     * steps, actions, attributes, or relationships. UUIDs must be present in the input entities.
     * </p>
     *
     * @param importedRc the imported {@link RequirementsCapture} with UUIDs already set
     */
    void updateRequirementsCaptureForImport(RequirementsCapture importedRc);

    void deleteAll();

    void deleteRequirementsByApplicationUuid(String applicationUuid, boolean checkAuth);

    void updateReqCaptureLastModifiedTs(Long reqCaptureId);

    /**
     * These three stamp the same data model timestamp, locating the capture by itself, by its
     * application UUID, or by the UUID of one of its entities.
     */
    long updateDataModelLastModifiedTs(RequirementsCapture reqCapture);

    long updateDataModelLastModifiedTsByAppUuid(String applicationUuid);

    long updateDataModelLastModifiedTsByEntity(String entityUuid);

    ReqCaptureEntityDto createEntity(CreateEntityRequest createEntityRequest);

    ReqCaptureEntityDto updateEntity(ReqCaptureEntityDto updateEntityRequest);

    List<ReqCaptureEntityDto> getEntities(Long reqCaptureId);

    ReqCaptureRelationshipDto createRelationship(CreateRelationshipRequest createRelationshipRequest);

    /**
     * Entity UUIDs appear both as UUID objects and as strings; the merge helpers compare them in
     * UUID.toString form.
     */
    void deleteEntity(UUID uuid);

    ReqCaptureEntityDto getEntity(String entityUuid);

    /**
     * Input is an unordered Set; the returned List is where the order gets fixed.
     */
    List<ReqCaptureEntityDto> sortEntities(Set<ReqCaptureEntityDto> importedEntities);

    boolean isDataModelOutdated(Long requirementsCaptureId);

    /**
     * The data model update arrives as a JSON string, located by the capture's application UUID.
     */
    void dataModelUpdateSave(String applicationUuid, String jsonDataModelUpdate);
}
