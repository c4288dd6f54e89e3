/*
 * Records the current user as the last modifier of an application found by UUID, and saves that
 * change through the content service. The public method looks the application up, and
 * updateApplication stamps the username taken from the service context. Any failure along the way,
 * including the checked content exceptions, is caught and logged as a warning, so no checked or
 * runtime exception reaches the caller.
 */
package com.torneno.requirementscapture.designobject;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.requirementscapture.contracts.RequirementsCaptureAppService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.IllegalRecursionException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.esotericsoftware.minlog.Log;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class RequirementsCaptureAppServiceImpl implements RequirementsCaptureAppService {
	private final ServiceContextProvider serviceContextProvider;
	private final ApplicationService applicationService;
	private final LegacyServiceProvider legacyServiceProvider;

	@SuppressFBWarnings(value = "EI_EXPOSE_REP2")
	public RequirementsCaptureAppServiceImpl(
		ServiceContextProvider serviceContextProvider,
		ApplicationService applicationService,
		LegacyServiceProvider legacyServiceProvider) {
		this.serviceContextProvider = serviceContextProvider;
		this.applicationService = applicationService;
		this.legacyServiceProvider = legacyServiceProvider;
	}

	/**
	 * Update the application's last modified by of the application
	 * @param appUuid - associated app UUID
	 */
	@Override
	public void updateAppModifiedDateByAppUuid(String appUuid) {
		try {
			Application app = applicationService.getApplicationByUuid(appUuid);
			this.updateApplication(app);
		} catch (Exception e) {
			Log.warn("Failed update application after updating application plan", e);
		}
	}

	/**
	 * Get username
	 * @return - username of current user
	 */
	private String getUsername() {
		// Chains get(), getIdentity() and getIdentity() on the injected provider, so the username
		// is whatever identity the current service context reports.
		return this.serviceContextProvider.get().getIdentity().getIdentity();
	}

	/**
	 * Update application last modified by
	 * @param app Application object to update
	 */
	private void updateApplication(Application app)
		throws InvalidContentException, IllegalRecursionException, PrivilegeException, InsufficientNameUniquenessException,
		DuplicateUuidException {
		ContentService contentService = this.legacyServiceProvider.getContentService();
		app.setLastModifiedBy(this.getUsername());
		// COLUMN_ATTRIBUTES is the only field passed, with UNIQUE_NONE as the uniqueness setting;
		// the username is set on app before this call so the update carries it.
		contentService.updateFields(app, new Integer[] { ContentConstants.COLUMN_ATTRIBUTES }, ContentConstants.UNIQUE_NONE);
	}
}
