/*
 * Takes one list of selected record actions, turns it into a set and returns the action keys that
 * ObjectGenerationUtils derives for those workflows, as a list of strings.
 */
package com.torneno.requirementscapture.objectgeneration;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.utils.ObjectGenerationUtils;

import java.util.List;
import java.util.Set;

public class GetRecordActionKeysFn extends Function {

    public static final String FN_NAME = "requirements_objectGeneration_getRecordActionKeys";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1, 1);

        // Set.of rejects duplicate elements with IllegalArgumentException and null elements with
        // NullPointerException, so a repeated action in the input fails here.
        Set<String> recordActions = Set.of(Type.LIST_OF_STRING.castStorage(value[0], context));

        List<String> actionKeys = ObjectGenerationUtils.getRecordActionKeysForSelectedWorkflows(recordActions);

        return Type.LIST_OF_STRING.valueOf(actionKeys.toArray(String[]::new));
    }
}
