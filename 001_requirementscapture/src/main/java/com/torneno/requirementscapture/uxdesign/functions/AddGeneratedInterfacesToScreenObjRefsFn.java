/*
 * Takes an application UUID and a map from screen UUID to a list of interface UUIDs. For each key
 * it loads that screen, merges the listed UUIDs into its design object references tagged with the
 * interface type name, and persists the screen under the application. After the loop it looks up
 * the requirements capture for the application and returns the UUIDs of every screen in its plan,
 * not only the screens that were updated.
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
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Appian function that updates the design object references for multiple screens
 * by adding interface UUIDs to the design_object_refs field. For each screen,
 * it retrieves the existing design_object_refs, adds the new interface UUIDs
 * with the interface type, and saves the updated entity.
 */
public class AddGeneratedInterfacesToScreenObjRefsFn extends Function {
    public static final String FN_NAME = "requirements_capture_updateDesignObjRefsForScreens";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    /**
     * Both bounds are 2, so check accepts only calls that pass exactly the application UUID and
     * the screen map.
     */
    public static final int MIN_PARAMS = 2;
    public static final int MAX_PARAMS = 2;

    /**
     * Computed once when the class loads and passed to updateDesignObjectRefs as the type tag for
     * every UUID added by this function.
     */
    private static final String INTERFACE_TYPE = Type.INTERFACE.getQName().toString();

    /**
     * Transient so the services are skipped if the function object is serialized; they come only
     * from the constructor.
     */
    public final transient RequirementsCaptureService rcs;
    public final transient ReqCaptureUxPlanService uxs;

    @SuppressFBWarnings(value = {"EI_EXPOSE_REP", "SE_NO_SERIALVERSIONID"}, justification = "We use DI")
    public AddGeneratedInterfacesToScreenObjRefsFn(RequirementsCaptureService rcs, ReqCaptureUxPlanService uxs) {
        this.rcs = rcs;
        this.uxs = uxs;
    }

    @Override
    public Value<?> eval(EvalPath evalPath, Value[] args, AppianScriptContext scriptContext) {
        check(args, MIN_PARAMS, MAX_PARAMS);

        String appUuid = Type.STRING.castStorage(args[0], scriptContext);
        ImmutableDictionary screenMap = Type.MAP.castStorage(args[1], scriptContext);

        // Each key is a screen UUID whose value in the map is the list of interface UUIDs to
        // attach to that screen.
        String[] screenUuids = screenMap.getKeys();
        for (String screenUuid : screenUuids) {
            ReqCaptureUxPlanScreen uxPlanScreen = uxs.getUxPlanScreenDetails(screenUuid);
            // The screen's current references are passed in, so the service builds the new value
            // from them, and that result replaces the stored references.
            uxPlanScreen.setDesignObjectRefs(
                    uxs.updateDesignObjectRefs(
                            uxPlanScreen.getDesignObjectRefs(),
                            Type.LIST_OF_STRING.castStorage(screenMap.get(screenUuid), scriptContext),
                            INTERFACE_TYPE));
            // Saving happens per screen inside the loop rather than once after all screens are
            // updated.
            uxs.persistScreen(appUuid, uxPlanScreen);
        }

        // get updated screen uuids
        RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
        // This lists the whole plan, so the result can contain more UUIDs than the input map has
        // keys.
        List<String> allScreenUuids = uxs.getAllUxPlanScreenUuidsForPlan(rc);
        return Type.LIST_OF_STRING.valueOf(allScreenUuids.toArray(new String[0]));
    }
}
