/*
 * Given an application UUID, looks up its requirements capture, fetches every UX plan screen of
 * that capture and returns them as a list of dictionaries. Each screen entity goes through
 * ReqCaptureUxPlanScreenDto.from and then ScreenTransformer.transformScreenToDictionary, in that
 * order. The dictionaries therefore have the same shape that AddItemToNestedFieldFn returns for a
 * single edited screen. A plan with no screens yields an empty list.
 */
package com.torneno.requirementscapture.uxdesign.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreen;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreenDto;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanService;
import com.torneno.requirementscapture.uxdesign.ScreenTransformer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Appian function that retrieves all UX screens for a given plan based on application UUID.
 * This function fetches UX plan screens from the database, converts each screen to a dictionary,
 * and returns a list of these dictionaries.
 */
@SuppressFBWarnings(value = "SE_NO_SERIALVERSIONID",
        justification = "We don't care about implementing Serializable. We use DI")
public class GetAllUxPlanScreensForPlanFn extends Function {

    public static final String FN_NAME = "requirements_capture_getAllUxPlanScreensForAppFn";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    /**
     * Both bounds are 1: the only argument is the application UUID.
     */
    public static final int MIN_PARAMS = 1;
    public static final int MAX_PARAMS = 1;

    private final transient RequirementsCaptureService rcs;
    private final transient ReqCaptureUxPlanService uxs;

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2",
            justification = "ReqCaptureUxPlanService is managed by the Spring container")
    public GetAllUxPlanScreensForPlanFn(RequirementsCaptureService rcs, ReqCaptureUxPlanService uxs) {
        this.rcs = rcs;
        this.uxs = uxs;
    }

    @Override
    public Value<?> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, MIN_PARAMS, MAX_PARAMS);

        String appUuid = Type.STRING.castStorage(value[0], context);

        // Rejected before any lookup, so an empty UUID never reaches the services. A string of
        // spaces is not rejected here.
        if (appUuid.isEmpty()) {
            throw new IllegalArgumentException("Invalid input: appUuid must not be empty");
        }

        RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
        // The list order here sets the order of the returned dictionaries, because the stream
        // below keeps it.
        List<ReqCaptureUxPlanScreen> screens = uxs.getAllUxPlanScreensForPlan(rc);

        // Each screen becomes a DTO first, because transformScreenToDictionary works on the DTO
        // rather than on the entity.
        List<Value<ImmutableDictionary>> screenDtoDictionaries = screens.stream()
                .map(ReqCaptureUxPlanScreenDto::from)
                .map(ScreenTransformer::transformScreenToDictionary)
                .toList();
        // The list is wrapped with the script context, as in AddItemToNestedFieldFn's
        // single-screen return.
        return Value.valueOf(context, screenDtoDictionaries);
    }
}
