/*
 * Starts an asynchronous AI copilot request for a UX plan of an application and returns an ID for
 * fetching the response later. eval takes the app UUID, the plan requirements as JSON and the UX
 * registry as YAML. It converts the requirements to YAML, rebuilds the data model as YAML from the
 * app's stored entities, and puts all three into the conversation context under fixed keys. A
 * single user message goes to the UX planning copilot through queryLmAsync, together with the user
 * name, a two-minute timeout, the bridge and an error logger. A disabled toggle, empty
 * requirements or no entities end the call early with a plain string instead of an ID.
 */
package com.torneno.requirementscapture.uxdesign.functions;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.appian.copilot.consumer.bridge.CopilotSendRequest;
import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.appian.copilot.consumer.models.Conversation;
import com.appian.copilot.consumer.models.GenericConversation;
import com.torneno.calllanguagemodel.functions.QueryLmAsync;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.datamodel.JsonToYamlRequirementsProcessor;
import com.torneno.requirementscapture.datamodel.yaml.YamlDataModelProcessor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class InitUxPlanWithAICopilotFn extends Function {
  private static final Logger LOG = Logger.getLogger(InitUxPlanWithAICopilotFn.class.getName());

  public static final String FN_NAME = "requirements_capture_initUxPlanWithAIC_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Timeout in minutes handed to the async query for the copilot response.
   */
  public static final int REQUEST_TIMEOUT_MINS = 2;

  /**
   * Identifier of the copilot that receives the request.
   */
  private static final String COPILOT_UX_PLANNING_UUID = "captureUxPlanningUuid";
  /**
   * Context keys under which the registry, requirements and data model YAML are sent.
   */
  private static final String CONTEXT_KEY_UX_REGISTRY = "ux_artifacts_registry";
  private static final String CONTEXT_KEY_RC_DETAILS = "rc_details";
  private static final String CONTEXT_KEY_ERD_DETAILS = "erd_details";

  /**
   * Built once at class load: a leading line separator, the instruction with the tag inserted,
   * another line separator, then the tag again.
   */
  private static final String CHAT_MESSAGE_INITIAL_QUERY =
      String.format(
          "%nNow, give me the corresponding UX plan for the following application plan within %s tags and with no explanatory text.%n%s",
          "<ux>", "<ux>");

  private final transient RequirementsCaptureService rcs;
  private final transient CopilotRequestBridge handler;
  private final transient QueryLmAsync queryLmAsync;
  private final transient FeatureToggleClient featureToggleClient;

  @SuppressFBWarnings({"EI_EXPOSE_REP2", "SE_NO_SERIALVERSIONID"})
  public InitUxPlanWithAICopilotFn(
      RequirementsCaptureService rcs,
      CopilotRequestBridge handler,
      QueryLmAsync queryLmAsync,
      FeatureToggleClient ftClient) {
    this.rcs = rcs;
    this.handler = handler;
    this.queryLmAsync = queryLmAsync;
    this.featureToggleClient = ftClient;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Exactly three arguments are accepted: app UUID, requirements JSON and registry YAML; the
    // UUID and the registry are trimmed.
    check(value, 3, 3);
    String appUuid = Type.STRING.castStorage(value[0], context).trim();
    String planRequirementsJsonStr = Type.STRING.castStorage(value[1], context);
    String registryYamlStr = Type.STRING.castStorage(value[2], context).trim();

    // The toggle is checked before any input validation, so with the feature off even an empty
    // UUID returns the disabled message as a normal string result.
    if (!featureToggleClient.isFeatureEnabled("ae.aic-rc.ai-copilot")) {
      return Type.STRING.valueOf("AI Copilot feature toggle is disabled");
    }

    if (appUuid.isEmpty()) {
      throw new IllegalArgumentException("Invalid input: appUuid must not be empty");
    }

    // Null, empty or literal "{}" requirements return an empty string instead of an ID, and no
    // copilot request is sent.
    if (planRequirementsJsonStr == null || planRequirementsJsonStr.isEmpty() || "{}".equals(planRequirementsJsonStr)) {
      return Type.STRING.valueOf("");
    }

    String planRequirementsYamlStr = new JsonToYamlRequirementsProcessor().processRequirements(planRequirementsJsonStr);

    Map<String, String> contextForConversation = new HashMap<>();
    contextForConversation.put(CONTEXT_KEY_UX_REGISTRY, registryYamlStr);
    LOG.debug("registryYamlStr: " + registryYamlStr);
    contextForConversation.put(CONTEXT_KEY_RC_DETAILS, planRequirementsYamlStr);
    LOG.debug("planRequirementsYamlStr: " + planRequirementsYamlStr);

    // The capture record is looked up by app UUID and its ID is used to load entities; with no
    // entities the call returns an empty string and sends nothing, so a UX plan is requested only
    // when stored entities exist.
    List<ReqCaptureEntityDto> entities =
        rcs.getEntities(rcs.getByApplicationUuid(appUuid).getId());
    if (entities.isEmpty()) {
      return Type.STRING.valueOf("");
    }
    YamlDataModelProcessor yamlProcessor = new YamlDataModelProcessor(entities);
    String erdYamlStr = yamlProcessor.reconstructYaml();
    contextForConversation.put(CONTEXT_KEY_ERD_DETAILS, erdYamlStr);
    LOG.debug("erdYamlStr: " + erdYamlStr);

    List<ChatMessage> chatMessages = new ArrayList<>();
    ChatMessage chatMessage =
        new ChatMessage(ChatParticipant.USER, ChatParticipant.LLM, CHAT_MESSAGE_INITIAL_QUERY);
    chatMessages.add(chatMessage);

    // The request is addressed back to the user participant, and the context map carries the three
    // YAML documents alongside the single message.
    Conversation conversation = new GenericConversation(chatMessages, contextForConversation);
    CopilotSendRequest request =
        new CopilotSendRequest.Builder()
            .conversation(conversation)
            .copilot(COPILOT_UX_PLANNING_UUID)
            .to(ChatParticipant.USER)
            .build();
    // Passed to the async query as its error handler; it only logs.
    Consumer<Exception> exceptionLogger =
        e -> LOG.error("Error during Composer Copilot request (updateEntities)", e);
    UUID lmResponseRetrievalId =
        queryLmAsync.queryAsyncCopilotCompletionRequest(
            context.getEffectiveUsername(),
            REQUEST_TIMEOUT_MINS,
            request,
            handler,
            exceptionLogger);
    // The returned string is the UUID that identifies the pending response.
    return Type.STRING.valueOf(lmResponseRetrievalId.toString());
  }
}
