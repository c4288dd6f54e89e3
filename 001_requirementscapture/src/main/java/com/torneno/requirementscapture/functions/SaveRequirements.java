/*
 * Saves the requirements expression for one application, taking the application UUID, the
 * expression in display form and a status name as its three arguments. The expression is converted
 * to its evaluable form, then the service creates a new record when none exists for the UUID, or
 * the existing record is changed and handed back for update.
 */
package com.torneno.requirementscapture.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;

public class SaveRequirements extends Function {

  public static final String FN_NAME = "saveRequirements";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private final RequirementsCaptureService rcs;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public SaveRequirements(RequirementsCaptureService rcs) {
    this.rcs = rcs;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 3, 3);
    String applicationUuid = value[0].getValue().toString();
    String expression = value[1].getValue().toString();
    String status = value[2].getValue().toString();

    // Converted before the lookup, so both branches store the evaluable form rather than the
    // display text.
    String storedExpression = Expression.fromDisplayForm(expression).getEvaluableExpression();
    RequirementsCapture rc = rcs.getByApplicationUuid(applicationUuid);

    if (rc == null) {
      // An unknown status name makes valueOf throw IllegalArgumentException, so neither create nor
      // updateRequirementsCapture runs.
      rcs.create(applicationUuid, storedExpression, RequirementsCapture.Status.valueOf(status));
    } else {
      rc.setRequirementsCaptureString(storedExpression);
      rc.setStatus(RequirementsCapture.Status.valueOf(status));
      // Only the update branch stamps the last-modified time here, in epoch milliseconds.
      rc.setReqCaptureLastModifiedTs(Instant.now().toEpochMilli());
      rcs.updateRequirementsCapture(rc);
    }

    return Value.TRUE;
  }
}
