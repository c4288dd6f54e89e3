/*
 * Applies one path-addressed edit to a UX plan screen, persists it and returns the saved screen as
 * a dictionary. It is the single-path form of the multi-field update. The path is split on "/",
 * the value is written into the screen instance through UxScreenInstanceUtils.cloneWithUpdate, and
 * the result is stored as JSON on the screen loaded by UUID.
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
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreen;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreenDto;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanService;
import com.torneno.requirementscapture.utils.UxScreenInstanceUtils;
import com.torneno.requirementscapture.uxdesign.ScreenTransformer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.List;

@SuppressFBWarnings("EI_EXPOSE_REP")
public class ModifySingleFieldFn extends Function {
  public static final String FN_NAME = "requirements_capture_modifySingleField_internal";
  public static final Id FN_ID = new Id(Domain.SYS, ModifySingleFieldFn.FN_NAME);
  public static final int MIN_PARAMS = 5;
  public static final int MAX_PARAMS = 5;
  public final transient ReqCaptureUxPlanService uxs;

  @SuppressFBWarnings({"EI_EXPOSE_REP", "SE_NO_SERIALVERSIONID"})
  public ModifySingleFieldFn(ReqCaptureUxPlanService uxs) {
    this.uxs = uxs;
  }

  @Override
  public Value<?> eval(EvalPath evalPath, Value[] params, AppianScriptContext context) {
    check(params, MIN_PARAMS, MAX_PARAMS);

    ImmutableDictionary screenData = Type.MAP.castStorage(params[0], context);
    String path = Type.STRING.castStorage(params[1], context);
    // The value is passed on without a cast, so any type can be written at the path.
    Value value = params[2];
    String appUuid = Type.STRING.castStorage(params[3], context);
    String screenUuid = Type.STRING.castStorage(params[4], context);
    ImmutableDictionary screenInstance = ScreenTransformer.getScreenInstance(screenData, context);
    // "layout/columns" gives ["layout", "columns"]; an empty path gives a single empty part, and
    // the update starts at index 0.
    List<String> pathParts = Arrays.asList(path.split("/"));
    screenInstance = UxScreenInstanceUtils.cloneWithUpdate(screenInstance, context, pathParts, value, 0);
    Value newScreenValue = Type.MAP.valueOf(screenInstance);
    String screenValueJson = newScreenValue.toJson();
    // Only the screen JSON of the stored record changes; its other fields are saved as loaded.
    ReqCaptureUxPlanScreen uxPlanScreen = uxs.getUxPlanScreenDetails(screenUuid);
    uxPlanScreen.setScreenValueJson(screenValueJson);
    uxs.persistScreen(appUuid, uxPlanScreen);
    ReqCaptureUxPlanScreenDto screenDto = ReqCaptureUxPlanScreenDto.from(uxPlanScreen);
    // The response is built from the persisted record, not from the input screen data.
    return Value.valueOf(context, ScreenTransformer.transformScreenToDictionary(screenDto));
  }
}
