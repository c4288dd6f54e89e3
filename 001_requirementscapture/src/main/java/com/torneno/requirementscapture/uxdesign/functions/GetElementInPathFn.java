/*
 * Returns the value at a slash-separated path inside a screen instance map, without changing it.
 * The path is split on "/" and walked from index 0 by UxScreenInstanceUtils.getValueInPath, the
 * same lookup AddItemToNestedFieldFn uses before it edits a screen.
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
import com.torneno.requirementscapture.utils.UxScreenInstanceUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.List;

@SuppressFBWarnings("EI_EXPOSE_REP")
public class GetElementInPathFn extends Function {
    public static final String FN_NAME = "requirements_capture_getElementInPath_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    public static final int MIN_PARAMS = 2;
    public static final int MAX_PARAMS = 2;

    @Override
    public Value<?> eval(EvalPath evalPath, Value[] params, AppianScriptContext context) {
        check(params, MIN_PARAMS, MAX_PARAMS);

        ImmutableDictionary screenInstance = Type.MAP.castStorage(params[0], context);
        String path = Type.STRING.castStorage(params[1], context);

        // String.split drops trailing empty strings, so "a/b/" becomes ["a","b"], while "a//b"
        // gives ["a","","b"] with an empty middle segment.
        List<String> pathParts = Arrays.asList(path.split("/"));

        return UxScreenInstanceUtils.getValueInPath(screenInstance, context, pathParts, 0);
    }
}
