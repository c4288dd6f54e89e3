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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Calculates the default names for a summary view and the interfaces and process models used to generate the default actions
 * for a record type.
 */
public class GenerateRecordActionNamesFn extends Function {

    public static final String FN_NAME = "requirements_objectGeneration_generateRecordActionNames";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final ObjectGenerationNameService objectGenerationNameService;
    private static final String SUMMARY_VIEW_KEY = "summary";

    public GenerateRecordActionNamesFn(ObjectGenerationNameService objectGenerationNameService) {
        this.objectGenerationNameService = objectGenerationNameService;
    }

    /**
     * Generates a dictionary of design object names that are used in the generation
     * of a record type's default actions according to object naming pattern.
     *
     * @param params[0] appPrefix          - the app prefix
     * @param params[1] recordTypeName     - the user's chosen name for their record type
     * @return <br>{
     * "create": {
     *   "interface": { "originalName": ..., "customName": ..., "isInRenameMode": false },
     *   "processModel": { "originalName": ..., "customName": ..., "isInRenameMode": false },
     *   },
     * "update": { ... },
     * "createOrUpdate": { ... },
     * "delete": { ... },
     * "summary": {
     *   "interface": { "originalName": ..., "customName": ..., "isInRenameMode": false },
     *   },
     * }
     * The names come from {@link ObjectGenerationNameService}, except for the summary view name.
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] params, AppianScriptContext asc) throws ScriptException {
        check(params, 2, 2);
        String appPrefix = Type.STRING.castStorage(params[0], asc);
        String recordTypeName = Type.STRING.castStorage(params[1], asc);

        // Generate design objects for standard record actions
        String[] recordActions = {"create", "update", "createOrUpdate", "delete"};
        Map<String, Value> recordActionMetadata = new HashMap<>();
        // These keys, and "interface", "processModel" and "summary", must match the keys
        // ApplyRecordActionRenamesFn reads from recordActions.
        for(String actionKey: recordActions) {
            Map<String, Value> actionMetadata = new HashMap<>();
            String interfaceName = objectGenerationNameService.getRecordActionInterfaceName(appPrefix, actionKey, recordTypeName);
            actionMetadata.put("interface", getDesignObjectMetadata(interfaceName));
            // Only the process model name depends on the caller's locale.
            String processModelName = objectGenerationNameService.getRecordActionProcessModelName(appPrefix, actionKey, recordTypeName, asc.getLocale());
            actionMetadata.put("processModel", getDesignObjectMetadata(processModelName));
            recordActionMetadata.put(actionKey, Type.MAP.valueOf(ImmutableDictionary.of(actionMetadata)));
        }
        // The summary view only has an interface
        Value<ImmutableDictionary> summaryViewMetadata = getDesignObjectMetadata(formatSummaryViewName(appPrefix, recordTypeName));
        recordActionMetadata.put(SUMMARY_VIEW_KEY, Type.MAP.valueOf(ImmutableDictionary.of("interface", summaryViewMetadata)));
        return Type.MAP.valueOf(ImmutableDictionary.of(recordActionMetadata));
    }

    /**
     * Returns the metadata for an unmodified design object with the provided name.
     */
    private Value<ImmutableDictionary> getDesignObjectMetadata(String designObjectName) {
        Map<String, Value> designObjectMetadata = new HashMap<>();
        Value<String> designObjectNameValue = Type.STRING.valueOf(designObjectName);
        designObjectMetadata.put("originalName", designObjectNameValue);
        // Both names start equal and share one Value. A later rename of an untouched entry sets
        // the object's name to itself.
        designObjectMetadata.put("customName", designObjectNameValue);
        // ApplyRecordActionRenamesFn does not read this flag.
        designObjectMetadata.put("isInRenameMode", Value.FALSE);
        return Type.MAP.valueOf(ImmutableDictionary.of(designObjectMetadata));
    }

    /**
     * Formats the summary view name as &lt;appPrefix&gt;_&lt;PascalCaseRecordTypeName&gt;Summary.
     * @param appPrefix Prefix for the app
     * @param recordTypeName Name of the record type being summarized
     * @return The name for the summary view
     */
    private String formatSummaryViewName(
            String appPrefix,
            String recordTypeName
    ) {
        // Only the first letter of each space-separated word is uppercased, and the rest is kept.
        // For example, prefix "ABC" and "purchase order" give "ABC_PurchaseOrderSummary". Doubled
        // spaces yield empty parts, which add nothing.
        String pascalCaseRecordTypeName = String.join("",
            Arrays.stream(recordTypeName.split(" "))
                .map(StringUtils::capitalize)
                .toList()
        );
        return String.format("%s_%sSummary", appPrefix, pascalCaseRecordTypeName);
    }
}
