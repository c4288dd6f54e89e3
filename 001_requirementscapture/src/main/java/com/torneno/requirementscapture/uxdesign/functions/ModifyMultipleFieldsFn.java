/*
 * Applies several path-addressed edits to a UX plan screen, stores the result and returns the
 * saved screen as a dictionary. eval extracts the screen instance from the screen data, then
 * checks that the path and value lists are non-empty and of equal length. It applies each pair to
 * the instance with UxScreenInstanceUtils.cloneWithUpdate in list order, so each update sees the
 * result of the ones before it. The final instance is serialized to JSON, set on the screen loaded
 * by UUID, persisted for the app, and converted back through ReqCaptureUxPlanScreenDto and
 * ScreenTransformer.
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
public class ModifyMultipleFieldsFn extends Function {
  public static final String FN_NAME = "requirements_capture_modifyMultipleFields_internal";
  public static final Id FN_ID = new Id(Domain.SYS, ModifyMultipleFieldsFn.FN_NAME);
  public static final int MIN_PARAMS = 5;
  public static final int MAX_PARAMS = 5;
  public final transient ReqCaptureUxPlanService uxs;

  @SuppressFBWarnings({"EI_EXPOSE_REP", "SE_NO_SERIALVERSIONID"})
  public ModifyMultipleFieldsFn(ReqCaptureUxPlanService uxs) {
    this.uxs = uxs;
  }

  @Override
  public Value<?> eval(EvalPath evalPath, Value[] params, AppianScriptContext context) {
    check(params, MIN_PARAMS, MAX_PARAMS);

    ImmutableDictionary screenData = Type.MAP.castStorage(params[0], context);
    ImmutableDictionary screenInstance = ScreenTransformer.getScreenInstance(screenData, context);
    // The arguments are screen data, slash-separated paths, values, app UUID and screen UUID;
    // paths[i] pairs with values[i].
    String[] paths = Type.LIST_OF_STRING.castStorage(params[1], context);
    Value[] values = Type.LIST_OF_VARIANT.castStorage(params[2], context);
    String appUuid = Type.STRING.castStorage(params[3], context);
    String screenUuid = Type.STRING.castStorage(params[4], context);

    validate(paths, values);

    for (int i = 0; i < paths.length; i++) {
      String path = paths[i];
      Value value = values[i];
      // A path such as "fields/title/label" becomes ["fields", "title", "label"] and is passed
      // with start index 0; String.split drops trailing empty parts, so "a/b/" gives ["a", "b"].
      List<String> pathParts = Arrays.asList(path.split("/"));
      screenInstance = UxScreenInstanceUtils.cloneWithUpdate(screenInstance, context, pathParts, value, 0);
    }

    Value newScreenValue = Type.MAP.valueOf(screenInstance);
    String screenValueJson = newScreenValue.toJson();
    // The stored screen record is reloaded by UUID, and only its screen JSON is replaced before it
    // is persisted.
    ReqCaptureUxPlanScreen uxPlanScreen = uxs.getUxPlanScreenDetails(screenUuid);
    uxPlanScreen.setScreenValueJson(screenValueJson);
    uxs.persistScreen(appUuid, uxPlanScreen);

    ReqCaptureUxPlanScreenDto screenDto = ReqCaptureUxPlanScreenDto.from(uxPlanScreen);
    return Value.valueOf(context, ScreenTransformer.transformScreenToDictionary(screenDto));
  }

  /**
   * Rejects null or empty paths or values, and lists of different lengths, before any update is
   * applied or stored.
   */
  private void validate(String[] paths, Value[] values) {
    if (paths == null || paths.length == 0) {
      throw new IllegalArgumentException("Invalid input: missing path(s) to perform update(s).");
    }
    if (values == null || values.length == 0) {
      throw new IllegalArgumentException("Invalid input: missing value(s) to perform update(s).");
    }

    if (paths.length != values.length) {
      throw new IllegalArgumentException("Invalid input: the amount of values to modify must be the same as the amount of corresponding paths.");
    }
  }
}
