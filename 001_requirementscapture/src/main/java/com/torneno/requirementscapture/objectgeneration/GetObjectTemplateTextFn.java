/*
 * Exposes localized template text lookup as an expression function. The first argument is the text
 * key, and any further arguments are cast to strings and used as format parameters. Both are
 * passed, with the context locale, to ObjectGenerationNameService.getTextWithKey.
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

import java.util.Arrays;

public class GetObjectTemplateTextFn extends Function {

    public static final String FN_NAME = "requirements_getObjectTemplateText";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private final ObjectGenerationNameService objectGenerationNameService;

    public GetObjectTemplateTextFn(ObjectGenerationNameService objectGenerationNameService) {
        this.objectGenerationNameService = objectGenerationNameService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 1);

        // Retrieve parameters
        String key = Type.STRING.castStorage(value[0], context);
        // Every argument after the key becomes a format parameter. With only a key the array is
        // empty, and getTextWithKey then returns the text without MessageFormat processing.
        String[] params = Arrays.stream(Arrays.copyOfRange(value, 1, value.length))
                .map(val -> Type.STRING.castStorage(val, context))
                .toArray(String[]::new);

        // Fetch the text content using the given key
        String result = objectGenerationNameService.getTextWithKey(context.getLocale(), key, (Object[]) params);
        return Type.STRING.valueOf(result);
    }
}
