/*
 * Expression function that lists every UX plan screen UUID for an application. It resolves the
 * requirements capture by application UUID and returns the UUIDs the plan service reports for it
 * as a list of strings. GetInitUxPlanResponseFn uses the same service call to fill its screenUuids
 * result.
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

@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class GetUxPlanScreenUuidsFn extends Function {
  public static final String FN_NAME = "requirements_capture_getAllScreenUuidsForPlan";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  public static final int MIN_PARAMS = 1;
  public static final int MAX_PARAMS = 1;
  private final transient RequirementsCaptureService rcs;
  private final transient ReqCaptureUxPlanService uxs;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public GetUxPlanScreenUuidsFn(
      RequirementsCaptureService rcs,
      ReqCaptureUxPlanService uxs) {
    this.rcs = rcs;
    this.uxs = uxs;
  }

  public Value<?> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, MIN_PARAMS, MAX_PARAMS);

    String appUuid = Type.STRING.castStorage(value[0], context);
    // An empty application UUID throws before either service is called; the input is not trimmed,
    // so whitespace passes this check.
    if (appUuid.isEmpty()) {
      throw new IllegalArgumentException("Invalid input: appUuid must not be empty");
    }

    RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);

    List<String> screenUuids = uxs.getAllUxPlanScreenUuidsForPlan(rc);

    // The list is copied into an array in the order the service returned it, and an empty list
    // becomes an empty list value.
    return Type.LIST_OF_STRING.valueOf(screenUuids.toArray(new String[0]));
  }
}
