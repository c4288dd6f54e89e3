/*
 * Expression function that returns one stored UX plan screen as a dictionary. It fetches the
 * screen by its UUID from ReqCaptureUxPlanService, converts it to a DTO, and passes the DTO to
 * ScreenTransformer to build the returned value.
 */
package com.torneno.requirementscapture.uxdesign.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreen;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreenDto;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanService;
import com.torneno.requirementscapture.uxdesign.ScreenTransformer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class GetUxPlanScreenDetailsFn extends Function {
  public static final String FN_NAME = "requirements_capture_getScreenDetails";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  public static final int MIN_PARAMS = 1;
  public static final int MAX_PARAMS = 1;
  private final transient ReqCaptureUxPlanService uxs;
  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public GetUxPlanScreenDetailsFn(
      ReqCaptureUxPlanService uxs
  ) {
    this.uxs = uxs;
  }

  public Value<?> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, MIN_PARAMS, MAX_PARAMS);

    String screenUuid = Type.STRING.castStorage(value[0], context);
    // An empty UUID throws before any lookup is made; the input is not trimmed, so a value made
    // only of whitespace is passed on to the service.
    if (screenUuid.isEmpty()) {
      throw new IllegalArgumentException("Invalid input: screenUuid must not be empty");
    }

    ReqCaptureUxPlanScreen uxPlanScreen = uxs.getUxPlanScreenDetails(screenUuid);

    // The screen's conversion to a dictionary goes through this DTO, which ScreenTransformer takes
    // as input.
    ReqCaptureUxPlanScreenDto screenDto = ReqCaptureUxPlanScreenDto.from(uxPlanScreen);

    return ScreenTransformer.transformScreenToDictionary(screenDto);
  }
}
