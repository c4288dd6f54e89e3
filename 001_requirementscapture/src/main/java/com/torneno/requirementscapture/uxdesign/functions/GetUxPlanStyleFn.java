/*
 * Looks up the UX plan style of the requirements capture linked to an application UUID and returns
 * it converted to a CDT value, or null when no style is stored. The single argument is cast to a
 * string and must not be empty. The capture record is fetched first and then handed to the UX plan
 * service to read its style.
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

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class GetUxPlanStyleFn extends Function {

  public static final String FN_NAME = "requirements_capture_getUxPlanStyle";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  public static final int MIN_PARAMS = 1;
  public static final int MAX_PARAMS = 1;
  /**
   * Both services are transient, so Java serialization skips them and they come only from the
   * constructor.
   */
  private final transient RequirementsCaptureService rcs;
  private final transient ReqCaptureUxPlanService uxs;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public GetUxPlanStyleFn(RequirementsCaptureService rcs, ReqCaptureUxPlanService uxs) {
    this.rcs = rcs;
    this.uxs = uxs;
  }

  @Override
  public Value<?> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Checked against MIN_PARAMS and MAX_PARAMS, which are both 1, so only a single argument is
    // accepted.
    check(value, MIN_PARAMS, MAX_PARAMS);
    String appUuid = Type.STRING.castStorage(value[0], context);

    if (appUuid.isEmpty()) {
      throw new IllegalArgumentException("Invalid input: appUuid must not be empty");
    }

    RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
    ReqCaptureUxPlanStyle uxPlanStyle = uxs.getUxPlanStyle(rc);

    // A missing style returns null rather than an empty CDT, so callers must handle a null result.
    if (uxPlanStyle == null) {
      return null;
    }

    return UxPlanEntityCdtConverter.styleEntityToCdt(uxPlanStyle);
  }
}
