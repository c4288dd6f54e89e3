package com.torneno.requirementscapture.objectgeneration;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Expression function that exposes ObjectGenerationNameService name deconfliction for any object
 * type.
 */
public class DeconflictObjectNameFn extends Function {

    private final ObjectGenerationNameService objectGenerationNameService;
    public static final String FN_NAME = "requirements_objectGeneration_deconflictObjectName";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    public DeconflictObjectNameFn(ObjectGenerationNameService objectGenerationNameService) {
        this.objectGenerationNameService = objectGenerationNameService;
    }

    /**
     * Deconflicts an object name against all objects of the given type in the system.
     *
     * @param params[0] objectName the original name before deconfliction occurs
     * @param params[1] objectType the type of the object name before deconfliction occurs
     * @return the deconflicted object name. If no objects of the given type
     * conflict with the original name the deconflicted name is identical to the original name.
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] params, AppianScriptContext appianScriptContext)
            throws ScriptException {
        check(params, 2, 2);
        String objectName = Type.STRING.castStorage(params[0], appianScriptContext);
        // The second parameter is a Type value, such as Type.SITE as passed by
        // CheckForExistingSiteFn.
        Type objectType = Type.TYPE.castStorage(params[1], appianScriptContext);

        try {
            return Type.STRING.valueOf(objectGenerationNameService.deconflictObjectName(objectName, objectType));
        } catch (Exception e) {
            // Any service failure, checked or unchecked, surfaces as ScriptException with the
            // original as its cause.
            throw new ScriptException(e);
        }
    }
}
