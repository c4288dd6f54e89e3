/*
 * Collects the string keys used by the requirements-capture code: feature toggle identifiers, JSON
 * field names for activities, steps, actions and data-model update results, and XML fragments. It
 * also has one helper that reports whether the main toggle RC_FT is on. The class holds no state.
 * The helper looks up the FeatureToggleClient bean from ApplicationContextHolder on every call
 * instead of caching it. It returns false instead of throwing when the bean or the toggle cannot
 * be found.
 */
package com.torneno.requirementscapture.contracts;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.NoSuchFeatureToggleException;

import org.apache.log4j.Logger;

/**
 * Holds constants for use through the Requirements Capture feature
 */
public final class RequirementsCaptureConstants {

    private RequirementsCaptureConstants() {
        // no instances of constants
    }

    //===================================================================================================
    // Feature toggles
    //===================================================================================================
    public static final String RC_FT = "ae.aic-rc.requirements-capture";
    /**
     * Only RC_FT is checked in this class; the other toggle keys are plain constants with no
     * lookup attached here.
     */
    public static final String RC_AI_FT = "ae.aic-rc.ai-copilot";
    public static final String RC_DATAMODEL_FT = "ae.aic-ac.datamodel";
    public static final String RC_DATAMODEL_ALWAYS_REFRESH_FT = "ae.aic-ac.datamodel.debug-tool.always-refresh";
    public static final String RC_OBJECT_GENERATION_FT = "ae.aic-ac.object-generation";
    public static final String RC_UX_DESIGN_FT = "ae.aic-ac.ux-design";

    //=====================================================================
    // Activity keys used in JSON payload
    //=====================================================================
    public static final String ACTIVITY_NAME_KEY = "name";
    /**
     * The name and description keys hold the same values ("name", "description") at activity, step
     * and action level, so changing one level's constant alone would make the levels read
     * different JSON fields.
     */
    public static final String ACTIVITY_DESCRIPTION_KEY = "description";
    public static final String ACTIVITY_STEPS_OR_ACTIONS_KEY = "stepsOrActions";

    //=====================================================================
    // Step keys used in JSON payload
    //=====================================================================
    public static final String STEP_NAME_KEY = "name";
    public static final String STEP_DESCRIPTION_KEY = "description";
    public static final String STEP_ACTIONS_KEY = "actions";
    public static final String STEP_STEP_TYPE_KEY = "stepType";

    //=====================================================================
    // Action keys used in JSON payload
    //=====================================================================
    public static final String ACTION_NAME_KEY = "name";
    public static final String ACTION_DESCRIPTION_KEY = "description";
    public static final String ACTION_PERSONA_KEY = "persona";
    public static final String ACTION_ACTION_TYPE_KEY = "actionType";
    public static final String ACTION_DESIGN_OBJECTS_KEY = "designObjects";

    //=====================================================================
    // Other payload keys
    //=====================================================================
    public static final String ID_ROOT = "root";
    /**
     * This regular expression matches a string that contains at least one angle-bracketed tag such
     * as <a>. With a full-string match, the leading and trailing .* do not cross line breaks
     * unless DOTALL is set, so a string spanning several lines does not match.
     */
    public static final String XML_CONTENT_PATTERN = ".*<[^>]+>.*";
    public static final String MESSAGE_KEY = "message";
    public static final String UPDATES_KEY = "updates";
    public static final String ACTIVITY_KEY = "activity";
    public static final String NEW_ID = "new_id";
    /**
     * Together with XML_DECLARATION, the open and close root tags are the fragments for wrapping
     * several update elements in one root element, so the text parses as a single XML document.
     */
    public static final String ROOT_TAG_OPEN = "<root>";
    public static final String ROOT_TAG_CLOSE = "</root>";
    public static final String UPDATE_ELEMENT = "update";
    public static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    //=====================================================================
    // DataModel keys and stamp values used in JSON payload
    //=====================================================================

    // Datamodel updateType elements
    public static final String PRIMARY_KEY = "primary key";
    public static final String FOREIGN_KEY = "foreign key";

    // datamodel updates stamp result
    public static final String RESPONSE_KEY_RETRIEVAL_ID = "lmResponseRetrievalId";
    public static final String RESPONSE_KEY_STATUS = "status";
    public static final String RESPONSE_KEY_ENTITIES = "entities";
    public static final String RESPONSE_KEY_ENTITY_AND_SUGGESTED_CHANGES = "entityAndSuggestedChanges";
    public static final String RESPONSE_KEY_COMPLETE = "complete";
    public static final String RESPONSE_KEY_UPDATE_PROMPT = "updatePrompt";
    public static final String RESPONSE_KEY_CHANGES_APPLIED = "changesApplied";
    public static final String RESPONSE_KEY_ERROR_TITLE = "errorTitle";
    public static final String RESPONSE_KEY_ERROR_DESC = "errorDesc";

    public static boolean isRequirementsCaptureFeatureEnabled() {
        FeatureToggleClient featureToggleClient;
        try {
            // The bean lookup has its own try block. A missing or failing application context is
            // then logged at error level and reported as disabled, instead of reaching the caller.
            featureToggleClient = ApplicationContextHolder.getBean(FeatureToggleClient.class);
        }
        catch (Exception e) {
            Logger.getLogger(RequirementsCaptureConstants.class)
                  .error("Error when trying to get feature toggle client bean", e);
            return false;
        }
        try {
            // Only NoSuchFeatureToggleException is caught here. An unknown toggle counts as
            // disabled and is logged at debug level only, while any other exception from
            // isFeatureEnabled propagates to the caller.
            return featureToggleClient.isFeatureEnabled(RC_FT);
        } catch (NoSuchFeatureToggleException e) {
            Logger.getLogger(RequirementsCaptureConstants.class).debug(e);
            return false;
        }
    }
}
