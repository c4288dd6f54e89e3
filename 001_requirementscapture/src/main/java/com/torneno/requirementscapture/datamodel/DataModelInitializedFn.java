/*
 * Expression function that takes an application UUID and reports whether its data model counts as
 * initialized. The result is true when no requirements capture exists for the application, or when
 * the capture's data-model last-modified timestamp is greater than zero. It is false only for an
 * existing capture whose timestamp is null, zero or negative.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class DataModelInitializedFn extends Function {
    public static final String FN_NAME = "requirements_capture_dataModelInitialized";
    public static final Id FN_ID = new Id(Domain.SYS,FN_NAME);

    private final transient RequirementsCaptureService rcs;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public DataModelInitializedFn(final RequirementsCaptureService rcs) {
        this.rcs = rcs;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) {
        check(value, 1,1);

        // Trimmed before the emptiness check, so a whitespace-only UUID is rejected too.
        String appUuid = Type.STRING.castStorage(value[0], appianScriptContext).trim();
        if (appUuid.isEmpty()) {
            throw new IllegalArgumentException("Invalid input: appUuid must not be empty");
        }
        RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
        // Worked cases: no capture gives true; a timestamp of null becomes 0, and 0 > 0 gives
        // false; a timestamp of 5 gives true.
        boolean wasInitialized = rc == null || Optional.ofNullable(rc.getDataModelLastModifiedTs()).orElse(0L) > 0;
        return Type.getBooleanValue(wasInitialized);
    }
}
