/*
 * Appian expression function that saves the UX plan style for an application's requirements
 * capture and returns what was saved. It turns the incoming style into JSON and finds the capture
 * by application uuid. It then reuses that capture's style entity, or creates one, and persists it
 * through the UX plan service. Finally it converts the entity back to a CDT value.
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
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanService;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanStyle;
import com.torneno.requirementscapture.contracts.uxdesign.UxPlanEntityCdtConverter;
import com.torneno.type.cdt.value.UXPlanStyle;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class PersistUxPlanStyleFn extends Function {
    public static final String FN_NAME = "requirements_capture_persistUxPlanStyle";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    /**
     * Exactly two arguments are expected: the application uuid, then the style value.
     */
    public static final int MIN_PARAMS = 2;
    public static final int MAX_PARAMS = 2;

    /**
     * Both services come from the constructor, and transient keeps them out of Java serialization
     * of the function.
     */
    private final transient RequirementsCaptureService rcs;
    private final transient ReqCaptureUxPlanService    uxs;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public PersistUxPlanStyleFn(RequirementsCaptureService rcs, ReqCaptureUxPlanService uxs) {
        this.rcs=rcs;
        this.uxs=uxs;
    }

    @Override
    public Value<?> eval(EvalPath evalPath, Value[] params, AppianScriptContext context) {
        check(params, MIN_PARAMS, MAX_PARAMS);

        String appUuid = Type.STRING.castStorage(params[0], context);
        UXPlanStyle styleValue = new UXPlanStyle(params[1]);
        // The entity holds the style only as this JSON string.
        String styleValueJson = styleValue.toValue().toJson();

        RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
        ReqCaptureUxPlanStyle uxPlanStyle = uxs.getUxPlanStyle(rc);
        // If no style is saved yet for this capture, a new entity is filled in and persisted, so
        // one path covers both insert and update.
        if(uxPlanStyle == null){ uxPlanStyle = new ReqCaptureUxPlanStyle();}
        uxPlanStyle.setRequirementsCapture(rc);
        uxPlanStyle.setStyleValueJson(styleValueJson);
        uxs.persistStyle(appUuid,uxPlanStyle);

        return UxPlanEntityCdtConverter.styleEntityToCdt(uxPlanStyle);
    }
}
