/*
 * Exposes a two-argument function that asks RecommendedDataModelService to request recommended
 * data models for an application's plan. eval first checks a feature toggle, then short-circuits
 * an empty plan, and otherwise hands the trimmed app uuid, the plan JSON and the context to the
 * service. Any exception along the way is logged and turned into a dictionary keyed
 * lmResponseRetrievalId, errorTitle and errorDesc instead of propagating. The toggle-off and
 * empty-plan answers use the same three keys.
 */
package com.torneno.requirementscapture.datamodel;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.functions.QueryLmAsync;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * requirements_capture_generateRecommendedDataModel(appUuid, planRequirementsJson)
 * <p>
 * parameters:
 * appUuid - the application uuid
 * planRequirementsJson - the plan requirements as a JSON string
 * <p>
 * returns {lmResponseRetrievalId, errorTitle, errorDesc}
 */
@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class GenerateRecommendedDataModelFn extends Function {
    public static final String FN_NAME = "requirements_capture_generateRecommendedDataModel";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final Logger LOG = Logger.getLogger(GenerateRecommendedDataModelFn.class);
    public final static String EMPTY_PLAN = "{}";

    /**
     * Built in the constructor from the same dependencies the function receives;
     * featureToggleClient is also kept on its own for the toggle check in eval. Both fields are
     * transient, so they are not part of the function's serialized form.
     */
    private final transient RecommendedDataModelService dms;

    private final transient FeatureToggleClient featureToggleClient;

    private static final String ERROR_TITLE = "An error occurred retrieving data model";

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public GenerateRecommendedDataModelFn(RequirementsCaptureService rcs, CopilotRequestBridge handler,
                                          QueryLmAsync queryLmAsync, LmAsyncResponseCache lmAsyncResponseCache,
                                          FeatureToggleClient ftClient) {
        dms = new RecommendedDataModelService(rcs, handler, queryLmAsync, lmAsyncResponseCache, ftClient);
        featureToggleClient = ftClient;
    }

    @Override
    public Value<ImmutableDictionary> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // Stays empty except in the catch block, where it takes the exception message.
        String errorDesc = "";
        try {
            // Runs inside the try, so a failed argument check also comes back as an error
            // dictionary rather than a thrown exception.
            check(value, 2, 2);
            // When the toggle is off, only errorDesc is filled and errorTitle stays null, unlike
            // the catch path, which sets both.
            if (!featureToggleClient.isFeatureEnabled("ae.aic-rc.ai-copilot")) {
                return Type.MAP.valueOf(new ImmutableDictionary(
                        List.of("lmResponseRetrievalId", "errorTitle", "errorDesc"),
                        List.of(Type.STRING.getNull(), Type.STRING.getNull(),
                                Type.STRING.valueOf(("AI Copilot feature toggle is disabled")))));
            }
            String appUuid = (Type.STRING.castStorage(value[0], context)).trim();
            String planRequirementsJsonStr = Type.STRING.castStorage(value[1], context);
            // Only the exact text "{}" counts as an empty plan; any other text, including braces
            // with whitespace inside, goes to the service. The empty-plan answer has all three
            // entries null, meaning no request was started and no error occurred.
            if (Objects.equals(planRequirementsJsonStr, EMPTY_PLAN)) {
                return Type.MAP.valueOf(new ImmutableDictionary(
                        List.of("lmResponseRetrievalId", "errorTitle", "errorDesc"),
                        List.of(Type.STRING.getNull(), Type.STRING.getNull(), Type.STRING.getNull())));
            }

            return dms.requestRecommendedDataModels(appUuid, planRequirementsJsonStr, context);
        } catch (Exception e) {
            errorDesc = e.getMessage();
            LOG.error(errorDesc);
            return Type.MAP.valueOf(new ImmutableDictionary(
                    List.of("lmResponseRetrievalId", "errorTitle", "errorDesc"),
                    List.of(Type.STRING.getNull(), Type.STRING.valueOf(ERROR_TITLE),
                            Type.STRING.valueOf(errorDesc))));
        }
    }
}
