/*
 * Creates a new UX plan screen for an application and returns the UUIDs of all screens in that
 * application's plan. The second argument is wrapped as a UXPlanScreen and serialized to JSON. The
 * requirements capture is looked up by application UUID, and a fresh screen entity linked to it is
 * persisted through the UX plan service. The plan's screen list is read only after that save.
 */
package com.torneno.requirementscapture.uxdesign.functions;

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
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanService;
import com.torneno.type.cdt.value.UXPlanScreen;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Appian function implementation that creates a UX plan screen and returns all screen UUIDs of the plan.
 */
@SuppressFBWarnings(value = "SE_NO_SERIALVERSIONID", justification = "We don't care about implementing " + "Serializable. We use DI")
public class CreateUxPlanScreenFn extends Function {

    public static final String FN_NAME = "requirements_capture_createUxPlanScreen";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    /**
     * Both bounds are 2: the application UUID followed by the screen value.
     */
    public static final int MIN_PARAMS = 2;
    public static final int MAX_PARAMS = 2;
    private final transient RequirementsCaptureService rcs;
    private final transient ReqCaptureUxPlanService uxs;

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "RequirementsCaptureService is managed by the Spring container")
    public CreateUxPlanScreenFn(RequirementsCaptureService rcs, ReqCaptureUxPlanService uxs) {
        this.uxs = uxs;
        this.rcs = rcs;
    }

    @Override
    public Value<?> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, MIN_PARAMS, MAX_PARAMS);
        String appUuid = Type.STRING.castStorage(value[0], context);
        // Going through UXPlanScreen and toValue().toJson() stores the screen in that type's JSON
        // form rather than the raw argument.
        UXPlanScreen screenValue = new UXPlanScreen(value[1]);
        String screenValueJson = screenValue.toValue().toJson();

        RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
        // No screen UUID is set on the new entity in this method.
        ReqCaptureUxPlanScreen uxPlanScreen = new ReqCaptureUxPlanScreen();
        uxPlanScreen.setRequirementsCapture(rc);
        uxPlanScreen.setScreenValueJson(screenValueJson);

        // Must run before the list query below, or the returned UUIDs would not include this
        // screen.
        uxs.persistScreen(appUuid, uxPlanScreen);

        // Includes the new screenUuid
        List<String> screenUuids = uxs.getAllUxPlanScreenUuidsForPlan(rc);

        return Type.LIST_OF_STRING.valueOf(screenUuids.toArray(new String[0]));
    }
}
