/*
 * Parses text produced by a language model into a UX plan, resolving it against a screen registry
 * and a component registry passed as the second and third arguments. Null or whitespace-only text
 * yields a map with a single error entry instead of an exception. Any other input goes to a new
 * UxDesignFunctionsServiceImpl created on each call, and its result is returned unchanged.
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

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;

import org.apache.log4j.Logger;

public class DeserializeUxPlanFromLlmFn extends Function {
    public static final String FN_NAME = "requirements_capture_deserialize_ux_plan_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    /**
     * The only key in the map returned for empty input.
     */
    private static final String ERROR_KEY = "error";
    private static final Logger LOG = Logger.getLogger(DeserializeUxPlanFromLlmFn.class);
    public static final int MIN_PARAMS = 3;
    public static final int MAX_PARAMS = 3;

    /**
     * Takes no dependencies, unlike the service-backed functions.
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "We use DI")
    public DeserializeUxPlanFromLlmFn() {}

    @SuppressWarnings("unchecked")
    @Override
    public Value<Map> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, MIN_PARAMS, MAX_PARAMS);
        String llmOutput = Type.STRING.castStorage(value[0], context);
        final ImmutableDictionary screenRegistry = Type.MAP.castStorage(value[1], context);
        final ImmutableDictionary componentRegistry = Type.MAP.castStorage(value[2], context);

        // Because of trim(), input such as "  \n" also takes the error path. Both registries are
        // cast before this check.
        if (llmOutput == null || llmOutput.trim().isEmpty()) {
            return buildErrorMap("Invalid input: parameter must not be empty.");
        }

        // A fresh instance is made per call, so nothing is kept between evaluations.
        final UxDesignFunctionsServiceImpl uxDesignFunctionsService = new UxDesignFunctionsServiceImpl();
        return uxDesignFunctionsService.deserializeUxPlanFromLlm(llmOutput, screenRegistry, componentRegistry);
    }

    private Value<Map> buildErrorMap(String errorMessage) {
        ImmutableDictionary errorDict = new ImmutableDictionary(
                new String[] {ERROR_KEY},
                new Value[] {Value.valueOf(errorMessage)});

        return Value.valueOf(errorDict);
    }
}
