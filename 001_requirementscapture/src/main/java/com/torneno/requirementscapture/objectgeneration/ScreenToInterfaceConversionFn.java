/*
 * Produces interface definitions for screens that still need an interface. It takes a list of
 * screen dictionaries and an app prefix. Each screen whose design object references do not resolve
 * to any existing interface gets an entry holding a deconflicted interface name, a description and
 * the screen's 1-based position in the input. The name and description are read from the screen
 * instance that ScreenTransformer extracts, while the reference check reads the raw screen
 * dictionary. Screens with a resolving reference are skipped, so linkedScreenIndex is what maps
 * each output entry back to its screen.
 */
package com.torneno.requirementscapture.objectgeneration;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectService;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectId;
import com.torneno.requirementscapture.uxdesign.ScreenTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenToInterfaceConversionFn extends Function {

    public static final String FN_NAME = "requirements_objectGeneration_getInterfaceInfoFromScreens";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private final AppianObjectService appianObjectService;
    private final ObjectGenerationNameService objectGenerationNameService;

    public ScreenToInterfaceConversionFn(AppianObjectService appianObjectService, ObjectGenerationNameService objectGenerationNameService) {
        this.appianObjectService = appianObjectService;
        this.objectGenerationNameService = objectGenerationNameService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 2, 2);

        // Retrieve parameters
        ImmutableDictionary[] screenList = Type.LIST_OF_MAP.castStorage(value[0], context);
        String appPrefix = Type.STRING.castStorage(value[1], context);

        // Construct new interface info list
        List<ImmutableDictionary> interfaceInfo = new ArrayList<>(screenList.length);
        // An index loop is used because the position is needed for linkedScreenIndex.
        for(int i = 0; i < screenList.length; i++) {
            ImmutableDictionary screenDict = screenList[i];

            if (!hasValidInterfaceReferences(screenDict, context)) {
                Map<String, Value> generatedInterfaceInfo = new HashMap<>();
                String interfaceName;
                // The name and description come from this extracted screen instance rather than
                // from the top-level screen dictionary.
                ImmutableDictionary screenInstance = ScreenTransformer.getScreenInstance(screenDict, context);

                try {
                    // Joins the prefix and the screen name with an underscore after removing
                    // spaces and without changing case; for example, "ACME" and "Order Details"
                    // give "ACME_OrderDetails", or a numbered variant if that name is taken.
                    // Deconfliction failures are wrapped as RuntimeException.
                    interfaceName = objectGenerationNameService.deconflictObjectName(String.format("%s_%s", appPrefix, (screenInstance.getValue("name").toString()).replace(" ", "")), Type.INTERFACE);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                generatedInterfaceInfo.put("description", screenInstance.get("description"));
                // The index is 1-based, so the first screen in the input is recorded as 1.
                generatedInterfaceInfo.put("linkedScreenIndex", Type.INTEGER.valueOf(i + 1));
                generatedInterfaceInfo.put("name", Type.STRING.valueOf(interfaceName));
                interfaceInfo.add(ImmutableDictionary.of(generatedInterfaceInfo));
            }
        }
        return Type.LIST_OF_MAP.valueOf(interfaceInfo.toArray(ImmutableDictionary[]::new));
    }

    @SuppressWarnings("unchecked")
    private boolean hasValidInterfaceReferences(ImmutableDictionary screen, AppianScriptContext context) {
        // Screen has no associated interface UUIDs
        // Synonymous to designObjectRefs being null or empty
        Value designObjectRefMap = screen.get("designObjectRefs");
        if (IsNullOrEmpty.isNullOrEmpty(designObjectRefMap)) {
            return false;
        }

        // Check that the interface references resolve to existing interfaces (availableItems > 0)
        Dictionary[] designObjectRefs = Type.LIST_OF_DICTIONARY.castStorage(designObjectRefMap, context);
        // Builds one interface UUID selector per reference from its designObjectUuid value.
        Select[] interfaceUuidSelect = Arrays.stream(designObjectRefs)
                .map(designObjectRef -> SelectId.buildUuidReference(Type.INTERFACE.getTypeId(),
                        designObjectRef.get("designObjectUuid").toString()))
                .toArray(Select[]::new);
        // Returns true when at least one referenced interface exists, so a screen with a mix of
        // stale and live references is skipped.
        return appianObjectService.select(interfaceUuidSelect).getAll(new ObjectPropertyName[0]).getResultPage().getAvailableItems() > 0;
    }
}
