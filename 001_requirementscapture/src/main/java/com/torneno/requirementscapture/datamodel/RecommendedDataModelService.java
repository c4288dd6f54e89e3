/*
 * Starts a language-model request that creates or refreshes the entity data model of an
 * application's requirements capture. It then reads the cached answer and either saves it, turns
 * it into suggested changes, or reports an error. requestRecommendedDataModels picks the path. A
 * first model sends only the plan to one copilot, an outdated model also sends the current model
 * as YAML to a refresh copilot, and an up-to-date model sends nothing. Each request returns a
 * retrieval id from QueryLmAsync. Callers then poll retrieveRecommendedDataModels with that id and
 * the same application UUID, which reads LmAsyncResponseCache. Results go back as Appian
 * dictionaries or DataModelRetrieveResponseDto, carrying status, a completion flag, entities,
 * suggestions, raw output and error text.
 */
package com.torneno.requirementscapture.datamodel;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.appian.copilot.consumer.bridge.CopilotSendRequest;
import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.appian.copilot.consumer.models.Conversation;
import com.appian.copilot.consumer.models.GenericConversation;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.functions.QueryLmAsync;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.requirementscapture.callllm.ResponseStatus;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.datamodel.yaml.YamlDataModelProcessor;
import com.torneno.requirementscapture.utils.TextUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class RecommendedDataModelService {
    /**
     * Sentinel that the refresh prompt asks the model to return when nothing needs to change.
     * retrieveEntitiesForPlan compares the sanitized output to it exactly and, on a match, neither
     * saves nor suggests anything.
     */
    public static final String NO_UPDATES_RESPONSE = "NO_UPDATES";
    private static final Logger LOG = Logger.getLogger(RecommendedDataModelService.class);
    /**
     * Passed as the timeout argument of every async copilot query started here.
     */
    public static final int REQUEST_TIMEOUT_MINS = 2;
    /**
     * Identifiers that choose the copilot. The first request uses COPILOT_UUID, and a refresh of
     * an outdated model uses COPILOT_REFRESH_UUID.
     */
    private static final String COPILOT_UUID = "captureDataModelUuid";
    private static final String COPILOT_REFRESH_UUID = "captureDataModelRefreshUuid";

    // Keys for context map
    private static final String CONTEXT_KEY_APPLICATION_PLAN = "application_plan";
    /**
     * The conversation context map always holds the plan YAML under application_plan. Only refresh
     * requests add the current model's YAML under yaml_erd.
     */
    private static final String CONTEXT_KEY_YAML_ERD = "yaml_erd";

    // Chat message templates
    private static final String CHAT_MESSAGE_INITIAL_QUERY = String
            .format(
                    "%nNow, give me the corresponding ERD for the following application plan within %s tags and with no explanatory text. Keep the data model succinct.%n%s",
                    "<erd>", "<erd>");

    /**
     * Fills in the result tag, the NO_UPDATES sentinel in curly quotes, and the thought tag on its
     * own line. %n becomes the platform line separator.
     */
    private static final String CHAT_MESSAGE_REFRESH_QUERY = String.format("%n" +
                    "The %s must be valid YAML containing the complete data model or \u201c%s\u201d.%n"
                    + "%s",
            "<result>",
            NO_UPDATES_RESPONSE,
            "<thought>");
    /**
     * rcs stores capture records and their entities. The other collaborators send the copilot
     * request and hold its async result.
     */
    private final RequirementsCaptureService rcs;
    private final CopilotRequestBridge handler;
    private final QueryLmAsync queryLmAsync;
    private final LmAsyncResponseCache lmAsyncResponseCache;
    private final FeatureToggleClient ftClient;

    private static final String SUCCESS_KEY = "Success";
    private static final String ERROR_TITLE = "An error occurred retrieving data model";

    /**
     * The annotation silences the SpotBugs warning about keeping caller-supplied mutable objects.
     * The collaborators are stored by reference.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public RecommendedDataModelService(
            RequirementsCaptureService rcs,
            CopilotRequestBridge handler,
            QueryLmAsync queryLmAsync,
            LmAsyncResponseCache lmAsyncResponseCache, FeatureToggleClient ftClient) {
        this.rcs = rcs;
        this.handler = handler;
        this.queryLmAsync = queryLmAsync;
        this.lmAsyncResponseCache = lmAsyncResponseCache;
        this.ftClient = ftClient;
    }

    /**
     * Initiates an asynchronous request for recommended data models based on a given application plan.
     *
     * @param appUuid The UUID of the application.
     * @param planRequirementsJsonStr The JSON string representing the application plan requirements.
     * @param context The Appian script context, used to retrieve the effective username.
     */
    public Value<ImmutableDictionary> requestRecommendedDataModels(
            String appUuid,
            String planRequirementsJsonStr,
            AppianScriptContext context) {
        // With no capture record, no request starts. The retrieval id is null and the error fields
        // say why.
        RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
        if (rc == null) {
            return Type.MAP.valueOf(new ImmutableDictionary(
                    List.of("lmResponseRetrievalId", "errorTitle", "errorDesc"),
                    List.of(
                            Type.STRING.getNull(),
                            Type.STRING.valueOf(ERROR_TITLE),
                            Type.STRING.valueOf("Requirements capture does not exist (request)"))));
        }

        Long rcId = rc.getId();
        List<ReqCaptureEntityDto> entities = rcs.getEntities(rcId);
        // With the always-refresh toggle on, every stored entity is deleted and the list re-read.
        // The first-time branch below still also needs a missing or zero last-modified timestamp.
        if (entities != null && ftClient.isFeatureEnabled("ae.aic-ac.datamodel.debug-tool.always-refresh")) {
            entities.forEach(entity -> rcs.deleteEntity(entity.uuid()));
            entities = rcs.getEntities(rcId);
        }
        Value<String> lmResponseRetrievalId;
        // Treated as first-time only when there are no entities and the timestamp is null or 0,
        // since Optional maps null to 0. Example: no entities and a null timestamp create a model,
        // while no entities and a non-zero timestamp fall through to the outdated check.
        if ((entities == null || entities.isEmpty())
                && Optional.ofNullable(rcs.getByApplicationUuid(appUuid).getDataModelLastModifiedTs()).orElse(0L) == 0L) {
            lmResponseRetrievalId = createEntitiesForPlan(
                    planRequirementsJsonStr,
                    context);
        } else if (rcs.isDataModelOutdated(rcId)) {
            lmResponseRetrievalId = updateEntitiesForPlan(
                    appUuid,
                    planRequirementsJsonStr,
                    context);
        } else {
            // Model is current, so no request is sent and the caller gets a null retrieval id with
            // null error fields.
            lmResponseRetrievalId = Type.STRING.getNull();
        }
        // Uses the same three keys as the error result, so callers read a single shape.
        return Type.MAP.valueOf(new ImmutableDictionary(
                List.of("lmResponseRetrievalId", "errorTitle", "errorDesc"),
                List.of(
                        lmResponseRetrievalId,
                        Type.STRING.getNull(),
                        Type.STRING.getNull())));
    }

    /**
     * Retrieves the asynchronous response for a previously initiated request for recommended data models.
     *
     * @param lmResponseRetrievalId The UUID returned when the request was initiated.
     * @return The retrieval response with the current entities and any suggested changes.
     */
    public DataModelRetrieveResponseDto retrieveRecommendedDataModels(UUID lmResponseRetrievalId, String appUuid) {
        // The application UUID is needed later to find the capture when saving output or reading
        // current entities.
        return retrieveEntitiesForPlan(lmResponseRetrievalId, appUuid);
    }

    /**
     * Makes no model call. It returns the stored entities as a complete SUCCESS with no
     * suggestions.
     */
    public DataModelRetrieveResponseDto retrieveRecommendedDataModels(String appUuid) {
        RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);

        if (rc == null) {
            String errorMessage = "Requirements capture does not exist";
            LOG.error(errorMessage);
            // Marked complete even though it failed, so a caller polling on the complete flag
            // stops.
            return new DataModelRetrieveResponseDto(
                    ResponseStatus.FAIL,
                    true,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    "",
                    false,
                    ERROR_TITLE,
                    errorMessage);
        }

        return new DataModelRetrieveResponseDto(
                ResponseStatus.SUCCESS,
                true,
                rcs.getEntities(rc.getId()),
                Collections.emptyList(),
                "",
                false);
    }

    private Value<String> createEntitiesForPlan(
            String planRequirementsJsonStr,
            AppianScriptContext context) {
        // The plan is converted from JSON to YAML and travels in the context map, not in the
        // message text.
        String planRequirementsYamlStr = new JsonToYamlRequirementsProcessor().processRequirements(planRequirementsJsonStr);

        Map<String, String> contextForConversation = new HashMap<>();
        contextForConversation.put(CONTEXT_KEY_APPLICATION_PLAN, planRequirementsYamlStr);

        List<ChatMessage> chatMessages = new ArrayList<>();
        ChatMessage chatMessage = new ChatMessage(ChatParticipant.USER, ChatParticipant.LLM,
                CHAT_MESSAGE_INITIAL_QUERY);
        chatMessages.add(chatMessage);

        Conversation conversation = new GenericConversation(chatMessages, contextForConversation);

        // Addressed to the first-time copilot, with the reply routed back to the user participant.
        CopilotSendRequest request = new CopilotSendRequest.Builder()
                .conversation(conversation)
                .copilot(COPILOT_UUID)
                .to(ChatParticipant.USER)
                .build();

        // Handed to the async query as its exception callback; it only logs.
        Consumer<Exception> exceptionLogger = e ->
                LOG.error("Error during Composer Copilot request (createEntities)", e);

        // Runs under the effective username. The returned UUID is the key later used to read
        // LmAsyncResponseCache.
        UUID lmResponseRetrievalId = queryLmAsync.queryAsyncCopilotCompletionRequest(
                context.getEffectiveUsername(),
                REQUEST_TIMEOUT_MINS,
                request,
                handler,
                exceptionLogger);

        // Returned as a string so it fits the dictionary value type.
        return Type.STRING.valueOf(lmResponseRetrievalId.toString());
    }

    private Value<String> updateEntitiesForPlan(
            String appUuid,
            String planRequirementsJsonStr,
            AppianScriptContext context) {
        String planRequirementsYamlStr = new JsonToYamlRequirementsProcessor()
                .processRequirements(planRequirementsJsonStr);

        // The stored entities are rebuilt into YAML so the refresh prompt sees the existing model
        // beside the plan.
        List<ReqCaptureEntityDto> entities = rcs.getEntities(rcs.getByApplicationUuid(appUuid).getId());
        YamlDataModelProcessor yamlProcessor = new YamlDataModelProcessor(entities);
        LOG.debug("planRequirementsYamlStr: " + planRequirementsYamlStr);

        Map<String, String> contextForConversation = new HashMap<>();
        contextForConversation.put(CONTEXT_KEY_APPLICATION_PLAN, planRequirementsYamlStr);

        String ymlErdStr = yamlProcessor.reconstructYaml();
        contextForConversation.put(CONTEXT_KEY_YAML_ERD, ymlErdStr);
        LOG.debug("ymlErdStr: " + ymlErdStr);

        List<ChatMessage> chatMessages = new ArrayList<>();
        ChatMessage chatMessage = new ChatMessage(ChatParticipant.USER, ChatParticipant.LLM, CHAT_MESSAGE_REFRESH_QUERY);
        chatMessages.add(chatMessage);

        Conversation conversation = new GenericConversation(chatMessages, contextForConversation);

        // Same request shape as a first-time request, but sent to the refresh copilot.
        CopilotSendRequest request = new CopilotSendRequest.Builder()
                .conversation(conversation)
                .copilot(COPILOT_REFRESH_UUID)
                .to(ChatParticipant.USER)
                .build();

        Consumer<Exception> exceptionLogger = e -> LOG.error("Error during Composer Copilot request (updateEntities)", e);

        UUID lmResponseRetrievalId = queryLmAsync.queryAsyncCopilotCompletionRequest(
                context.getEffectiveUsername(), REQUEST_TIMEOUT_MINS, request, handler, exceptionLogger);

        return Type.STRING.valueOf(lmResponseRetrievalId.toString());
    }

    private DataModelRetrieveResponseDto retrieveEntitiesForPlan(UUID lmResponseRetrievalId, String appUuid) {
        // On ERROR, returns a complete FAIL carrying the cache's error message and no entities.
        LmAsyncResponseCache.LmAsyncResponse lmAsyncResponse = lmAsyncResponseCache.get(lmResponseRetrievalId);
        if (lmAsyncResponse.getStatus() == LmAsyncResponseCache.LmAsyncResponse.Status.ERROR) {
            LOG.warn(String.format("The following error occurred while querying the LLM: %s", lmAsyncResponse.getErrorMessage()));
            return new DataModelRetrieveResponseDto(
                    ResponseStatus.FAIL,
                    true,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    "",
                    false,
                    "Query Error",
                    lmAsyncResponse.getErrorMessage());
        }

        // Initialize local variables for internal calculations
        ResponseStatus status = ResponseStatus.PENDING;
        // If the cached status is neither ERROR nor SUCCESS, these defaults are returned as they
        // stand: PENDING, not complete, empty lists and empty output.
        List<ReqCaptureEntityDto> initialEntities = Collections.emptyList();
        List<ReqCaptureEntityDto> entityAndSuggestedChanges = Collections.emptyList();
        String errorDesc = "";
        boolean complete = false;
        String promptOutput = "";

        boolean changesApplied = false;

        try {
            if (lmAsyncResponse.getStatus() == LmAsyncResponseCache.LmAsyncResponse.Status.SUCCESS) {
                // Clean up the raw LLM output before processing it.
                promptOutput = TextUtils.sanitizeDataModelQueryOutput(lmAsyncResponse.getLmOutput());

                // A missing capture throws, and the catch below turns this into a FAIL result.
                RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
                if (rc == null) {
                    throw new IllegalStateException("RequirementsCapture not found for appUuid: " + appUuid);
                }
                Long rcId = rc.getId();
                initialEntities = rcs.getEntities(rcId);

                // On NO_UPDATES the result is still SUCCESS with the current entities. Otherwise
                // the output is saved when no model exists yet, or parsed into suggestions when
                // the model is outdated. A saved and current model gets neither.
                if (!NO_UPDATES_RESPONSE.equals(promptOutput)) {
                    // This requirements capture does not yet have a data model. Save what was just queried.
                    if (Optional.ofNullable(rcs.getByApplicationUuid(appUuid).getDataModelLastModifiedTs()).orElse(0L) == 0L) {
                        // initialEntities was read before this save, so it holds the data model as
                        // it stood before the save.
                        rcs.dataModelUpdateSave(appUuid, promptOutput);
                        changesApplied = true;
                    } else if (rcs.isDataModelOutdated(rcId)) {
                        // The existing data model is outdated; return the suggested changes.
                        entityAndSuggestedChanges = new RecommendedDataModelProcessor(promptOutput)
                                .convertToReqCaptureEntityDtos();
                    }
                }

                // Set only after all processing above succeeds, so a thrown exception never leaves
                // SUCCESS behind.
                status = ResponseStatus.SUCCESS;
                complete = true;
            }
        } catch (Exception ex) {
            // Any exception, such as a parse failure or a missing capture, ends the poll as a
            // complete FAIL. promptOutput and initialEntities keep whatever values were already
            // set, and the returned title becomes ERROR_TITLE.
            errorDesc = "Processing error: " + ex.getMessage();
            LOG.warn(errorDesc, ex);
            status = ResponseStatus.FAIL;
            complete = true;
        }

        // Return DTO with all calculated values
        return new DataModelRetrieveResponseDto(
                status,
                complete,
                initialEntities,  // The current data model in the DB
                entityAndSuggestedChanges, // The new suggested changes
                promptOutput,
                changesApplied,
                status == ResponseStatus.FAIL ? ERROR_TITLE : "",
                errorDesc);
    }
}
