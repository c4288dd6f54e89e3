package com.torneno.requirementscapture.objectgeneration;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.utils.ObjectGenerationUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Expression function that renames design objects in the generated view and action recipes.
 * Recipes arrive as JSON strings and the result is returned as a JSON string.
 */
public class ApplyRecordActionRenamesFn extends Function {

    public static final String FN_NAME = "requirements_objectGeneration_applyRecordActionRenames";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final String INTERFACE_RECIPE_KEY = "INTERFACE";
    private static final String PROCESS_MODEL_RECIPE_KEY = "PROCESS_MODEL";

    private static final String ORIGINAL_NAME_KEY = "originalName";
    private static final String CUSTOM_NAME_KEY = "customName";

    /**
     * Applies the custom names of the summary view and record action design objects to the
     * <code>viewJson</code> and <code>actionJson</code> recipes.
     *
     * @param params[0] a map containing the <code>viewJson</code> and <code>actionJson</code> recipes
     * @param params[1] the name of a record type
     * @param params[2] a list of CDT with data model entity information. One entity should have a
     *  <code>recordTypeModifiedName</code> attribute that matches the record type name in
     *  <code>params[1]</code> - an exception will be thrown otherwise.
     * @return a JSON string with the renamed recipes under "views" and "actions".
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] params, AppianScriptContext asc) throws ScriptException {
        check(params, 3, 3);
        ImmutableDictionary recipeInfo = Type.MAP.castStorage(params[0], asc);
        String recordTypeName = Type.STRING.castStorage(params[1], asc);
        ImmutableDictionary[] dataModelEntityList = Type.LIST_OF_MAP.castStorage(params[2], asc);

        // The text "null" parses to JsonNull, which is how a missing recipe is skipped below.
        // Malformed JSON makes the parser throw instead.
        JsonElement summaryRecipe = JsonParser.parseString(Type.STRING.castStorage(recipeInfo.get("viewJson"), asc));
        JsonElement actionRecipe = JsonParser.parseString(Type.STRING.castStorage(recipeInfo.get("actionJson"), asc));

        // This throws ScriptException when no entity matches, before either recipe is touched.
        ImmutableDictionary dataModelEntityData = getDataModelEntityForRecordType(recordTypeName, dataModelEntityList, asc);
        ImmutableDictionary recordActionData = Type.MAP.castStorage(dataModelEntityData.get("recordActions"), asc);

        JsonObject recipeJsons = new JsonObject();
        // key for summaryView is "summary". keys for all other record actions will only be create, update, delete, createOrUpdate
        List<String> selectedActionKeys = ObjectGenerationUtils.getRecordActionKeysForSelectedWorkflows(List.of(Type.LIST_OF_STRING.castStorage(dataModelEntityData.get("workflows"), asc)));
        // a recipe is only added to the result if it is not JSON null and at least one of its keys is selected
        // Removing "summary" leaves only action keys, whether or not there is a view recipe. This means
        // the check below is true only when a real action is selected, and the action loop never looks
        // up "summary". The returned list must be mutable for this call to work.
        if (selectedActionKeys.remove("summary") && !summaryRecipe.isJsonNull()) {
            // A recipe that is a JSON array or primitive makes this throw.
            JsonObject summaryRecipeJson = summaryRecipe.getAsJsonObject();
            ImmutableDictionary summaryMap = Type.MAP.castStorage(recordActionData.get("summary"), asc);
            ImmutableDictionary summaryInterfaceMap = Type.MAP.castStorage(summaryMap.get("interface"), asc);
            String originalName = Type.STRING.castStorage(summaryInterfaceMap.get(ORIGINAL_NAME_KEY), asc);
            String customName = Type.STRING.castStorage(summaryInterfaceMap.get(CUSTOM_NAME_KEY), asc);
            applyRenameToDesignObject(summaryRecipeJson, INTERFACE_RECIPE_KEY, originalName, customName);
            recipeJsons.add("views", summaryRecipeJson);
        }
        if (!selectedActionKeys.isEmpty() && !actionRecipe.isJsonNull()) {
            JsonObject actionRecipeJson = actionRecipe.getAsJsonObject();
            // All names are gathered first. Interfaces are then renamed before process models,
            // each in selected-key order. Each lookup sees names already changed by earlier
            // renames in the same recipe.
            List<ImmutableDictionary> interfaceMaps = new ArrayList<>();
            List<ImmutableDictionary> processModelMaps = new ArrayList<>();
            for (String actionKey: selectedActionKeys) {
                ImmutableDictionary actionDataMap = Type.MAP.castStorage(recordActionData.get(actionKey), asc);
                interfaceMaps.add(Type.MAP.castStorage(actionDataMap.get("interface"), asc));
                processModelMaps.add(Type.MAP.castStorage(actionDataMap.get("processModel"), asc));
            }

            for (ImmutableDictionary interfaceMap: interfaceMaps) {
                String originalName = Type.STRING.castStorage(interfaceMap.get(ORIGINAL_NAME_KEY), asc);
                String customName = Type.STRING.castStorage(interfaceMap.get(CUSTOM_NAME_KEY), asc);
                applyRenameToDesignObject(actionRecipeJson, INTERFACE_RECIPE_KEY, originalName, customName);
            }

            for (ImmutableDictionary processModelMap: processModelMaps) {
                String originalName = Type.STRING.castStorage(processModelMap.get(ORIGINAL_NAME_KEY), asc);
                String customName = Type.STRING.castStorage(processModelMap.get(CUSTOM_NAME_KEY), asc);
                applyRenameToDesignObject(actionRecipeJson, PROCESS_MODEL_RECIPE_KEY, originalName, customName);
            }
            recipeJsons.add("actions", actionRecipeJson);
        }

        // The result has "views", "actions", both, or neither. With neither it is "{}".
        return Type.STRING.valueOf(recipeJsons.toString());
    }

    /**
     * Sets the name of the top-level design object in the recipe named originalName to customName, if it exists
     *
     * @param recipeJson The JSON for the entire recipe for which to apply an object rename
     * @param designObjectType the type of the design object (e.g. INTERFACE or PROCESS_MODEL)
     * @param originalName the original name of the design object in the recipe
     * @param customName the new name to apply
     */
    private void applyRenameToDesignObject(JsonObject recipeJson, String designObjectType, String originalName, String customName) {
        // If no object has originalName, the recipe is left unchanged and no error is raised.
        JsonObject designObjectJson = getDesignObjectJsonByNameFromRecipe(recipeJson, designObjectType, originalName);
        if (designObjectJson != null) {
            // This replaces the existing "name" member. When customName equals originalName the
            // JSON is unchanged.
            designObjectJson.add("name", new JsonPrimitive(customName));
        }
    }

    private JsonObject getDesignObjectJsonByNameFromRecipe(JsonObject recipeJson, String designObjectType, String designObjectName) {
        // Expected shape: bizModel.<designObjectType> is an array, and each element has an
        // "objects" array. An absent member throws NullPointerException. An empty "objects" array
        // throws IndexOutOfBoundsException.
        JsonArray designObjectList = recipeJson.get("bizModel")
            .getAsJsonObject()
            .get(designObjectType)
            .getAsJsonArray();

        for (JsonElement designObject : designObjectList) {
            JsonObject designObjectJson = designObject.getAsJsonObject()
                .get("objects")
                .getAsJsonArray()
                .get(0)
                .getAsJsonObject();

            // Only the first entry of each "objects" array is compared. The match is exact and the
            // first match wins.
            if (designObjectName.equals(designObjectJson.get("name").getAsString())) {
                return designObjectJson;
            }
        }
        return null;
    }

    private ImmutableDictionary getDataModelEntityForRecordType(String recordTypeName, ImmutableDictionary[] dataModelEntities, AppianScriptContext asc) throws ScriptException {
        for (ImmutableDictionary entity : dataModelEntities) {
            // The match is exact and case-sensitive, and the first matching entity wins.
            String recordTypeCustomName = Type.STRING.castStorage(entity.get("recordTypeModifiedName"), asc);
            if (recordTypeName.equals(recordTypeCustomName)) {
                return entity;
            }
        }
        throw new ScriptException("Could not find object generation data for record type " + recordTypeName);
    }

}
