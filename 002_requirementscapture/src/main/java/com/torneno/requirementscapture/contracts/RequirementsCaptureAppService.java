package com.torneno.requirementscapture.contracts;

/**
 * CT/Design App Service interface for modifications to app tables from within requirements capture modules
 */
public interface RequirementsCaptureAppService {

    /**
     * Sets the modified date of the application identified by this UUID.
     */
    void updateAppModifiedDateByAppUuid(String uuid);
}
