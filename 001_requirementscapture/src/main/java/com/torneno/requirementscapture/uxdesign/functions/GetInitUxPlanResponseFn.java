/*
 * Expression function that turns a finished asynchronous language-model response into stored UX
 * plan screens. eval takes four arguments: a response retrieval id, a screen registry, a component
 * registry and an application UUID. It checks the feature toggle and the id, then reads the cached
 * response by UUID. On SUCCESS the sanitized model output is deserialized against the two
 * registries, and each resulting screen is persisted under the requirements capture found for the
 * application UUID. Every return goes through buildResponse, so callers get a map with status,
 * response and screenUuids keys.
 */
package com.torneno.requirementscapture.uxdesign.functions;

import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache.LmAsyncResponse;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreen;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanService;
import com.torneno.requirementscapture.contracts.uxdesign.UxPlanEntityCdtConverter;
import com.torneno.requirementscapture.utils.TextUtils;
import com.torneno.type.cdt.value.UXPlanScreen;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class GetInitUxPlanResponseFn extends Function {
  private static final Logger LOG = Logger.getLogger(GetInitUxPlanResponseFn.class.getName());
  public static final String FN_NAME = "requirements_capture_retrieveGeneratedUxPlan_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Collaborators are injected through the constructor and marked transient, so they are left out
   * of the function's Java-serialized form.
   */
  private final transient LmAsyncResponseCache lmAsyncResponseCache;
  private final transient FeatureToggleClient featureToggleClient;
  private final transient RequirementsCaptureService rcs;
  private final transient ReqCaptureUxPlanService uxs;

  private static final String STATUS_KEY = "status";
  private static final String RESPONSE_KEY = "response";
  private static final String SCREEN_UUIDS_KEY = "screenUuids";

  /**
   * With equal bounds, check in eval accepts exactly four arguments.
   */
  public static final int MIN_PARAMS = 4;
  public static final int MAX_PARAMS = 4;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public GetInitUxPlanResponseFn(
      LmAsyncResponseCache lmAsyncResponseCache,
      RequirementsCaptureService rcs,
      ReqCaptureUxPlanService uxs,
      FeatureToggleClient ftClient) {
    this.lmAsyncResponseCache = lmAsyncResponseCache;
    this.featureToggleClient = ftClient;
    this.uxs = uxs;
    this.rcs = rcs;
  }

  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, MIN_PARAMS, MAX_PARAMS);

    // Trimming means an id made only of whitespace becomes empty and is rejected as invalid input
    // below.
    String lmResponseRetrievalId = Type.STRING.castStorage(value[0], context).trim();
    ImmutableDictionary screenRegistry =
        Type.MAP.castStorage(value[1], context);
    ImmutableDictionary componentRegistry =
        Type.MAP.castStorage(value[2], context);
    String appUuid = Type.STRING.castStorage(value[3], context).trim();
    // Starts empty, so every early error return reports an empty screenUuids list.
    List<String> screenUuids = new ArrayList<>();

    // The toggle is checked before the id is validated or the cache is read, so a disabled toggle
    // gives ERROR whatever the inputs are.
    if (!featureToggleClient.isFeatureEnabled("ae.aic-rc.ai-copilot")) {
      return buildResponse(
          LmAsyncResponse.Status.ERROR, "AI Copilot feature toggle is disabled", screenUuids);
    }

    if (lmResponseRetrievalId.isEmpty()) {
      return buildResponse(LmAsyncResponse.Status.ERROR, "Invalid input", screenUuids);
    }

    // UUID.fromString throws IllegalArgumentException for text that is not a UUID, and nothing in
    // eval catches it, so such an id throws instead of returning an ERROR map.
    LmAsyncResponse lmAsyncResponse = retrieveLmResponse(lmResponseRetrievalId);

    if (lmAsyncResponse.getStatus() == LmAsyncResponse.Status.ERROR) {
      LOG.warn(
          String.format(
              "The following error occurred while querying the LLM: %s",
              lmAsyncResponse.getErrorMessage()));
      return buildResponse(
          lmAsyncResponse.getStatus(), lmAsyncResponse.getErrorMessage(), screenUuids);
    }

    // On SUCCESS this is the sanitized model text that gets deserialized; for any other status it
    // is the "Status: ..." text returned at the end.
    String output = generateOutput(lmAsyncResponse);

    if (lmAsyncResponse.getStatus() == LmAsyncResponse.Status.SUCCESS) {
      UxDesignFunctionsServiceImpl uxDesignFunctionsService = new UxDesignFunctionsServiceImpl();

      Value deserialized =
          uxDesignFunctionsService.deserializeUxPlanFromLlm(output, screenRegistry,
              componentRegistry);


      // The cast sits outside the per-entry try block, so a deserialized value that is not a
      // dictionary throws out of eval rather than being counted as a failure.
      ImmutableDictionary nestedDictionary = (ImmutableDictionary) deserialized.getValue();
      // Each entry of the deserialized dictionary becomes one persisted screen. A failure on one
      // entry is logged at debug level and skipped, and the remaining entries are still processed.
      // The status is then ERROR, with the last failure as the message.
      String failure = "";
      for (Map.Entry<String, Value> entry : nestedDictionary.entrySet()) {
        try {
          Value entryValue = entry.getValue();
          UXPlanScreen screenValue = new UXPlanScreen(entryValue);
          // The screen is persisted as the JSON of its CDT value.
          String screenValueJson = screenValue.toValue().toJson();

          // The requirements capture is looked up again for every entry, and a lookup failure only
          // skips that entry.
          RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
          ReqCaptureUxPlanScreen uxPlanScreen = new ReqCaptureUxPlanScreen();
          uxPlanScreen.setRequirementsCapture(rc);
          uxPlanScreen.setScreenValueJson(screenValueJson);

          UxPlanEntityCdtConverter.screenEntityToCdt(uxPlanScreen);
          uxs.persistScreen(appUuid, uxPlanScreen);

          // All screen UUIDs for the plan are re-read after each persist, so the result can
          // include screens stored before this call; appendWithoutDuplicates stops repeats
          // building up across iterations.
          List<String> newScreenUuids = uxs.getAllUxPlanScreenUuidsForPlan(rc);
          appendWithoutDuplicates(screenUuids, newScreenUuids);
        } catch(Exception ex) {
          failure = String.format("Unexpected error creating UxPlanScreen: %s", ex.getMessage());
          LOG.debug(failure);
        }
      }
      if (!failure.isEmpty()) {
        return buildResponse(LmAsyncResponse.Status.ERROR, failure, screenUuids);
      }
      return buildResponse(lmAsyncResponse.getStatus(), "", screenUuids);
    }

    // Reached for any status other than ERROR and SUCCESS; the response text is then "Status: "
    // followed by that status.
    return buildResponse(lmAsyncResponse.getStatus(), output, screenUuids);

  }

  /**
   * Appends, in toAppend order, only items not already in target or seen earlier in toAppend,
   * changing target in place; for example target [a, b] with [b, c, c] becomes [a, b, c].
   */
  public static void appendWithoutDuplicates(List<String> target, List<String> toAppend) {
    Set<String> seen = new HashSet<>(target);
    for (String item : toAppend) {
      if (seen.add(item)) {
        target.add(item);
      }
    }
  }

  private LmAsyncResponse retrieveLmResponse(String id) {
    return lmAsyncResponseCache.get(UUID.fromString(id));
  }

  /**
   * If sanitizing throws, "Exception Occurred: " plus the message is returned and the status stays
   * SUCCESS, so eval passes that text on to deserialization.
   */
  private String generateOutput(LmAsyncResponse response) {
    try {
      if (response.getStatus() == LmAsyncResponse.Status.SUCCESS) {
        return TextUtils.sanitizeUxDesignQueryOutput(response.getLmOutput());
      } else {
        return "Status: " + response.getStatus();
      }
    } catch (Exception ex) {
      return "Exception Occurred: " + ex.getMessage();
    }
  }

  /**
   * Keys and values are paired by position; status is the enum constant's name, so an error is
   * reported as "ERROR".
   */
  private Value buildResponse(LmAsyncResponse.Status status, String message, List<String> screenUuids) {
    return Type.MAP.valueOf(
        new ImmutableDictionary(
            List.of(STATUS_KEY, RESPONSE_KEY, SCREEN_UUIDS_KEY),
            List.of(
                Type.STRING.valueOf(status.name()),
                Type.STRING.valueOf(message),
                Type.LIST_OF_STRING.valueOf(
                    screenUuids.toArray(new String[0])
                ))));
  }
}
