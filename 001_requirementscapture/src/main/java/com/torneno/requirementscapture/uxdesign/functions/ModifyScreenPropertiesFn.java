/*
 * Replaces a UX plan screen's name, description and layout and its interface references, persists
 * the screen and returns it as a dictionary. eval takes the current screen data and a map of
 * edited properties, copies those three entries into a clone of the screen instance, and
 * serializes the clone to JSON. It then loads the stored screen by UUID and sets the JSON. It
 * passes the existing references, the edited interface UUIDs and the interface type name to
 * updateDesignObjectRefs, stores what that returns, and persists the screen for the app.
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
import com.torneno.requirementscapture.uxdesign.ScreenTransformer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class ModifyScreenPropertiesFn extends Function {
  public static final String FN_NAME = "requirements_capture_modifyScreenProperties_internal";
  public static final Id FN_ID = new Id(Domain.SYS, ModifyScreenPropertiesFn.FN_NAME);
  public static final int MIN_PARAMS = 4;
  public static final int MAX_PARAMS = 4;
  /**
   * Qualified name of the interface type, computed once and given to updateDesignObjectRefs as the
   * type of the edited UUIDs.
   */
  private static final String INTERFACE_TYPE = Type.INTERFACE.getQName().toString();
  private static final String DESIGN_OBJECT_REFS_KEY = "designObjectRefs";

  public final transient ReqCaptureUxPlanService uxs;

  @SuppressFBWarnings({"EI_EXPOSE_REP", "SE_NO_SERIALVERSIONID"})
  public ModifyScreenPropertiesFn(ReqCaptureUxPlanService uxs) {
    this.uxs = uxs;
  }

  @Override
  public Value<?> eval(EvalPath evalPath, Value[] params, AppianScriptContext context) {
    check(params, MIN_PARAMS, MAX_PARAMS);

    ImmutableDictionary screenData = Type.MAP.castStorage(params[0], context);
    ImmutableDictionary editedScreenProperties = Type.MAP.castStorage(params[1], context);
    String appUuid = Type.STRING.castStorage(params[2], context);
    String screenUuid = Type.STRING.castStorage(params[3], context);
    ImmutableDictionary screenInstance = ScreenTransformer.getScreenInstance(screenData, context);
    // The designObjectRefs entry of the edited properties is read as a list of interface UUIDs.
    String[] interfaceUuids = Type.LIST_OF_STRING.castStorage(editedScreenProperties.get(DESIGN_OBJECT_REFS_KEY), context);
    // The edit is made on a clone, and each set result is reassigned because set returns the
    // dictionary to keep.
    ImmutableDictionary newScreenInstance = screenInstance.clone();
    // Only name, description and layout are copied from the edited properties; any other entries
    // besides designObjectRefs are ignored.
    newScreenInstance = newScreenInstance.set("name", editedScreenProperties.get("name"));
    newScreenInstance = newScreenInstance.set("description", editedScreenProperties.get("description"));
    newScreenInstance = newScreenInstance.set("layout", editedScreenProperties.get("layout"));
    Value newScreenValue = Type.MAP.valueOf(newScreenInstance);
    String screenValueJson = newScreenValue.toJson();
    // The stored record supplies the current references that are passed to the service together
    // with the edited list.
    ReqCaptureUxPlanScreen uxPlanScreen = uxs.getUxPlanScreenDetails(screenUuid);
    uxPlanScreen.setScreenValueJson(screenValueJson);
    uxPlanScreen.setDesignObjectRefs(uxs.updateDesignObjectRefs(uxPlanScreen.getDesignObjectRefs(), interfaceUuids, INTERFACE_TYPE));
    uxs.persistScreen(appUuid, uxPlanScreen);

    ReqCaptureUxPlanScreenDto screenDto = ReqCaptureUxPlanScreenDto.from(uxPlanScreen);
    return Value.valueOf(context, ScreenTransformer.transformScreenToDictionary(screenDto));
  }
}
