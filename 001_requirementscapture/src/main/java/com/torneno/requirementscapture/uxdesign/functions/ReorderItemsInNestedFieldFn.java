/*
 * Appian expression function that moves one entry of a UX plan screen's ordering list to a new
 * position and saves the screen. It reads the list at a slash-separated path inside the screen
 * instance and moves the element in a mutable copy. It then writes the list back at the same path.
 * The resulting JSON is stored on the screen entity found by screen uuid, and the saved entity is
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressFBWarnings("EI_EXPOSE_REP")
public class ReorderItemsInNestedFieldFn extends Function {

    public static final String FN_NAME = "requirements_capture_reorderItemsInNestedField_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Arguments, in order: screen data, order path, source index, final index, application uuid,
     * screen uuid.
     */
    public static final int MIN_PARAMS = 6;
    public static final int MAX_PARAMS = 6;

    public final transient ReqCaptureUxPlanService uxs;

    @SuppressFBWarnings({"EI_EXPOSE_REP","SE_NO_SERIALVERSIONID"})
    public ReorderItemsInNestedFieldFn(ReqCaptureUxPlanService uxs){
        this.uxs=uxs;
    }
    @Override
    public Value<?> eval(EvalPath evalPath, Value[] params, AppianScriptContext context) {
        check(params, MIN_PARAMS, MAX_PARAMS);
        ImmutableDictionary screenData = Type.MAP.castStorage(params[0], context);
        String orderPath = Type.STRING.castStorage(params[1], context);
        int sourceIndex = (int) Type.INTEGER.castStorage(params[2], context);
        int finalIndex = (int) Type.INTEGER.castStorage(params[3], context);
        String appUuid = Type.STRING.castStorage(params[4], context);
        String screenUuid = Type.STRING.castStorage(params[5], context);

        ImmutableDictionary screenInstance = ScreenTransformer.getScreenInstance(screenData,context);
        List<String> orderPathParts = Arrays.asList(orderPath.split("/"));
        Value orderValue = UxScreenInstanceUtils.getValueInPath(screenInstance,context,orderPathParts,0);
        // moveElement's return value is not used, so it has to change this list in place, which is
        // why the List.of copy is wrapped in an ArrayList. List.of throws if any entry is null.
        List<String> orderArray = new ArrayList<>(List.of(Type.LIST_OF_STRING.castStorage(orderValue,context)));
        // Indexes arrive 1-based and are shifted to 0-based, e.g. source 1 and final 3 become
        // positions 0 and 2.
        UxScreenInstanceUtils.moveElement(orderArray,sourceIndex-1,finalIndex-1);
        screenInstance = UxScreenInstanceUtils.cloneWithUpdate(screenInstance,context,orderPathParts,Type.LIST_OF_STRING.valueOf(orderArray.toArray(new String[0])),0);
        Value newScreenValue = Type.MAP.valueOf(screenInstance);
        String screenValueJson = newScreenValue.toJson();

        // Only the screen's JSON changes. The entity is persisted under the application uuid, and
        // the returned dictionary reflects the saved entity.
        ReqCaptureUxPlanScreen uxPlanScreen = uxs.getUxPlanScreenDetails(screenUuid);
        uxPlanScreen.setScreenValueJson(screenValueJson);
        uxs.persistScreen(appUuid,uxPlanScreen);
        ReqCaptureUxPlanScreenDto screenDto = ReqCaptureUxPlanScreenDto.from(uxPlanScreen);

        return Value.valueOf(context,ScreenTransformer.transformScreenToDictionary(screenDto));
    }
}
