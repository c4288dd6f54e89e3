/*
 * Deletes one UX plan screen by UUID and returns the UUIDs of the screens left in the
 * application's plan. Both arguments must be non-empty before any service call is made. A failure
 * inside deleteScreenByUuid is logged and not rethrown, and the function still returns the plan's
 * current screen UUIDs. The caller therefore gets the same kind of result whether or not the
 * delete succeeded, and has to compare lists to tell the difference.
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

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Appian function that deletes a UX screen plan using its UUID.
 * <p>
 * This function removes the screen plan from storage and returns the updated screen UUIDs.
 */

@SuppressFBWarnings(value = "SE_NO_SERIALVERSIONID", justification = "We don't care about implementing Serializable. We use DI")
public class DeleteScreenByUuidFn extends Function {

    private static final Logger LOG = Logger.getLogger(DeleteScreenByUuidFn.class.getName());

    public static final String FN_NAME = "requirements_capture_deleteScreenByUuid";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    public static final int MIN_PARAMS = 2;
    public static final int MAX_PARAMS = 2;
    private final transient RequirementsCaptureService rcs;
    private final transient ReqCaptureUxPlanService uxs;

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "RequirementsCaptureService is managed by the Spring container")
    public DeleteScreenByUuidFn(RequirementsCaptureService rcs, ReqCaptureUxPlanService uxs) {
        this.rcs = rcs;
        this.uxs = uxs;
    }

    @Override
    public Value<?> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, MIN_PARAMS, MAX_PARAMS);
        String appUuid = Type.STRING.castStorage(value[0], context);

        // Only the empty string is rejected; a string of spaces passes this check.
        if (appUuid.isEmpty()) {
            throw new IllegalArgumentException("Invalid input: appUuid must not be empty");
        }

        String screenUuid = Type.STRING.castStorage(value[1], context);

        if (screenUuid.isEmpty()) {
            throw new IllegalArgumentException("Invalid input: screenUuid must not be empty");
        }

        // Only the delete call is guarded; errors from the capture lookup or the screen listing
        // reach the caller on either path.
        try {
            uxs.deleteScreenByUuid(screenUuid);
        } catch (Exception e) {
            // The exception is logged with its stack trace and then replaced by a normal result.
            LOG.error("Failed to delete screen.", e);
            // The same lookup as the success path, so the return type is the same whether the
            // delete succeeded or failed.
            RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
            List<String> screenUuids = uxs.getAllUxPlanScreenUuidsForPlan(rc);

            return Type.LIST_OF_STRING.valueOf(screenUuids.toArray(new String[0]));
        }

        RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
        List<String> screenUuids = uxs.getAllUxPlanScreenUuidsForPlan(rc);

        return Type.LIST_OF_STRING.valueOf(screenUuids.toArray(new String[0]));
    }
}
