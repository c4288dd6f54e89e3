/*
 * Appian expression function that deletes one field from a nested part of a UX plan screen and
 * saves the result. It takes the screen instance out of the screen data and drops the field's key
 * from the ordering list at the order path. Next it removes the field itself at the field path.
 * The screen's JSON is then written to the stored entity found by screen uuid, and that entity is
 * returned as a dictionary built from its DTO.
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

@SuppressFBWarnings({"EI_EXPOSE_REP","SE_NO_SERIALVERSIONID"})
public class RemoveItemFromNestedFieldFn extends Function {

    public static final String FN_NAME = "requirements_capture_removeItemFromNestedField_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    // Arguments, in order: screen data, field path, order path, application uuid, screen uuid.
    public static final int MIN_PARAMS = 5;
    public static final int MAX_PARAMS = 5;

    public final transient ReqCaptureUxPlanService uxs;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public RemoveItemFromNestedFieldFn(ReqCaptureUxPlanService uxs){
        this.uxs=uxs;
    }

    @Override
    public Value<?> eval(EvalPath evalPath, Value[] params, AppianScriptContext context) {
        check(params, MIN_PARAMS, MAX_PARAMS);
        ImmutableDictionary screenData = Type.MAP.castStorage(params[0], context);
        String path = Type.STRING.castStorage(params[1], context);
        String orderPath = Type.STRING.castStorage(params[2], context);
        String appUuid = Type.STRING.castStorage(params[3], context);
        String screenUuid = Type.STRING.castStorage(params[4], context);

        ImmutableDictionary screenInstance = ScreenTransformer.getScreenInstance(screenData,context);
        List<String> pathParts = Arrays.asList(path.split("/"));
        // The field key is the last path segment, e.g. "sections/main/f1" gives "f1". Java's split
        // drops trailing empty segments, so "a/b/" also yields "b".
        String fieldKey = pathParts.get(pathParts.size() - 1);
        List<String> orderPathParts = Arrays.asList(orderPath.split("/"));
        Value orderValue = UxScreenInstanceUtils.getValueInPath(screenInstance,context,orderPathParts,0);
        String[] orderArray = Type.LIST_OF_STRING.castStorage(orderValue,context);
        // Every entry equal to the key is filtered out, duplicates included. If the key is absent,
        // the order list is written back unchanged.
        String[] newOrderArray = Arrays.stream(orderArray).filter(key->!key.equals(fieldKey)).toArray(String[]::new);
        // Each edit reassigns screenInstance, so the field removal below works on the dictionary
        // that already carries the new order.
        screenInstance = UxScreenInstanceUtils.cloneWithUpdate(screenInstance,context,orderPathParts, Type.LIST_OF_STRING.valueOf(newOrderArray),0);
        screenInstance = UxScreenInstanceUtils.cloneWithoutField(screenInstance,context,pathParts,0);
        Value newScreenValue = Type.MAP.valueOf(screenInstance);
        String screenValueJson = newScreenValue.toJson();

        // The stored screen is loaded by uuid, and only its JSON is replaced before it is
        // persisted under the application uuid.
        ReqCaptureUxPlanScreen uxPlanScreen = uxs.getUxPlanScreenDetails(screenUuid);
        uxPlanScreen.setScreenValueJson(screenValueJson);
        uxs.persistScreen(appUuid,uxPlanScreen);
        ReqCaptureUxPlanScreenDto screenDto = ReqCaptureUxPlanScreenDto.from(uxPlanScreen);

        return Value.valueOf(context,ScreenTransformer.transformScreenToDictionary(screenDto));
    }
}
