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

/**
 * Appian function that adds a new item (field) to a nested object in a UX screen at the specified path.
 * <p>
 * The new field is appended to the nested map as a key-value pair with an empty value, and its key is
 * appended to the element order list at the order path.
 */
@SuppressFBWarnings(value = {"EI_EXPOSE_REP", "SE_NO_SERIALVERSIONID"},
        justification = "We don't care about implementing Serializable. We use DI")
public class AddItemToNestedFieldFn extends Function {
    public static final String FN_NAME = "requirements_capture_addItemToNestedField_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    public static final int MIN_PARAMS = 6;
    public static final int MAX_PARAMS = 6;
    public static final String SCREEN_INSTANCE_KEY = "screenInstance";

    public final transient ReqCaptureUxPlanService uxs;

    @SuppressFBWarnings(
            value = "EI_EXPOSE_REP2",
            justification = "ReqCaptureUxPlanService instance is managed by the Spring container")
    public AddItemToNestedFieldFn(ReqCaptureUxPlanService uxs) {
        this.uxs = uxs;
    }

    /**
     * Evaluates the function with the provided arguments.
     * <p>
     * Expected parameters: 0. Screen data (Map, 
     * _a!screenData(formData, localVariables))
     * 1. Definition value (Map)
     * 2. Target path to add the item (String)
     * 3. Element order path (String)
     * 4. Application UUID (String)
     * 5. Screen UUID (String)
     * <p>
     * The function:
     * - Extracts the nested field map at the specified path.
     * - Adds the new field as a key-value pair and appends its key to the element order.
     * - Persists the updated screen and returns the transformed screen data.
     */
    @Override
    public Value<?> eval(EvalPath evalPath, Value[] params, AppianScriptContext context) {
        check(params, MIN_PARAMS, MAX_PARAMS);

        ImmutableDictionary screenData = Type.MAP.castStorage(params[0], context);
        ImmutableDictionary definition = Type.MAP.castStorage(params[1], context);
        String path = Type.STRING.castStorage(params[2], context);
        String orderPath = Type.STRING.castStorage(params[3], context);
        String appUuid = Type.STRING.castStorage(params[4], context);
        String screenUuid = Type.STRING.castStorage(params[5], context);

        ImmutableDictionary screenInstance = ScreenTransformer.getScreenInstance(screenData, context);

        // The last path segment is the new field key and the segments before it locate the nested
        // map. For example, "fields/address/city" gives key "city" and map path ["fields",
        // "address"]. String.split drops trailing empty segments, so "a/b/" behaves like "a/b".
        List<String> pathParts = Arrays.asList(path.split("/"));
        String fieldKey = pathParts.get(pathParts.size() - 1);
        List<String> orderPathParts = Arrays.asList(orderPath.split("/"));

        final Value orderValue = UxScreenInstanceUtils.getValueInPath(screenInstance, context, orderPathParts, 0);

        // Copied into an ArrayList because List.of is immutable and the key must be appended.
        // List.of also rejects null elements.
        List<String> orderArray =
                new ArrayList<>(List.of(Type.LIST_OF_STRING.castStorage(orderValue, context)));
        // The key goes to the end of the order, so the new field is listed last. No duplicate
        // check is made here.
        orderArray.add(fieldKey);

        List<String> fieldsPathParts = new ArrayList<>(pathParts.subList(0, pathParts.size() - 1));
        Value nestedFieldItemsValue =
                UxScreenInstanceUtils.getValueInPath(screenInstance, context, fieldsPathParts, 0);

        // May be null when nothing exists at the map path. The new map then holds only the new
        // field.
        ImmutableDictionary nestedFieldItems = Type.MAP.castStorage(nestedFieldItemsValue, context);

        List<String> keys = new ArrayList<>();
        if (nestedFieldItems != null) {
            keys.addAll(nestedFieldItems.getFieldKeys());
        }
        // Keys and values are paired by index, so the new key and its value must both be appended
        // last.
        keys.add(fieldKey);

        List<Value> values = new ArrayList<>();
        if (nestedFieldItems != null) {
            values.addAll(nestedFieldItems.getFieldStorageValues());
        }
        values.add(buildEmptyValue(definition, context));

        ImmutableDictionary nestedFieldItemsWithNew = new ImmutableDictionary(keys, values);

        // The second update is applied to the result of the first, so the saved instance carries
        // both the new order and the new field.
        screenInstance = UxScreenInstanceUtils.cloneWithUpdate(
                screenInstance, context, orderPathParts, Type.LIST_OF_STRING.valueOf(orderArray.toArray(new String[0])), 0);
        screenInstance =
                UxScreenInstanceUtils.cloneWithUpdate(
                        screenInstance, context, fieldsPathParts, Type.MAP.valueOf(nestedFieldItemsWithNew), 0);

        Value newScreenValue = Type.MAP.valueOf(screenInstance);
        // This JSON replaces the screen's whole stored value.
        String screenValueJson = newScreenValue.toJson();

        ReqCaptureUxPlanScreen uxPlanScreen = uxs.getUxPlanScreenDetails(screenUuid);
        uxPlanScreen.setScreenValueJson(screenValueJson);
        uxs.persistScreen(appUuid, uxPlanScreen);

        // The return is built from the persisted entity, in the same dictionary shape that
        // GetAllUxPlanScreensForPlanFn returns.
        ReqCaptureUxPlanScreenDto screenDto = ReqCaptureUxPlanScreenDto.from(uxPlanScreen);

        return Value.valueOf(context, ScreenTransformer.transformScreenToDictionary(screenDto));
    }

    /**
     * Builds an empty value dictionary for a nested field based on its configuration.
     *
     * @param definition   The definition value containing UX metadata.
     * @param context      The current script context.
     * @return             A {@link Value} containing an empty map with all configuration keys set to null.
     */
    private Value buildEmptyValue(final ImmutableDictionary definition, final AppianScriptContext context) {

        // The definition must carry a "configuration" map. Its keys become the new item's keys,
        // each set to null. For example, {label, required} gives {label: null, required: null}.
        final Value configurationValue = definition.getValue("configuration");
        final ImmutableDictionary configuration = Type.MAP.castStorage(configurationValue, context);

        final List<String> keys = configuration.keys();
        final List<Value> values = keys.stream().map(key -> Value.getNull()).toList();

        return Type.MAP.valueOf(new ImmutableDictionary(keys, values));
    }
}
