/*
 * Loads the stored requirements capture for an application uuid and returns a map with keys
 * "expression" and "status". The expression is the display form of the stored expression, and the
 * status is the status name. When no record exists, an empty expression and the NEW status name
 * are used.
 */
package com.torneno.requirementscapture.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Optional;

public class LoadRequirements extends Function {
    public static final String FN_NAME = "loadRequirements";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    /**
     * Paired by position with the values list built in eval, so both lists must keep the same
     * order.
     */
    private static final List<String> keys = List.of("expression","status");
    private final RequirementsCaptureService rcs;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public LoadRequirements(RequirementsCaptureService rcs) {
        this.rcs = rcs;
    }


    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);

        // The argument's raw value is read with toString() instead of being cast through a type.
        String applicationUuid = value[0].getValue().toString();
        RequirementsCapture rc = rcs.getByApplicationUuid(applicationUuid);

        // Optional.map turns a null result into empty, so a record with a null stored string also
        // gives "".
        String expression = Optional.ofNullable(rc)
                .map(RequirementsCapture::getRequirementsCaptureString)
                .map(storedForm -> Expression.fromStoredForm(storedForm).getDisplayExpression())
                .orElse("");
        // Likewise, a record whose status is null falls back to NEW.
        String status = Optional.ofNullable(rc)
                .map(RequirementsCapture::getStatus)
                .map(RequirementsCapture.Status::name)
                .orElse(RequirementsCapture.Status.NEW.name());

        List<Value> values = List.of(Type.STRING.valueOf(expression), Type.STRING.valueOf(status));

        return Type.MAP.valueOf(new ImmutableDictionary(keys, values));
    }
}
